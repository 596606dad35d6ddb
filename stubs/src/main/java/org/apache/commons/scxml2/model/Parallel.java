// Stand-in for Apache Commons SCXML 2 (not served here): a state whose children are all active together.
package org.apache.commons.scxml2.model;

public class Parallel extends EnterableState {
}

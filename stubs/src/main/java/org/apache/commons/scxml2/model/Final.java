// Stand-in for Apache Commons SCXML 2 (not served here): a final state; entering it at the top of the chart ends the run.
package org.apache.commons.scxml2.model;

public class Final extends EnterableState {
}

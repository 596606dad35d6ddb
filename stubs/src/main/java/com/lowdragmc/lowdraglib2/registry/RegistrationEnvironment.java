// Stand-in for LDLib2 (com.lowdragmc.lowdraglib2, not served here): where an annotated registration is active.
package com.lowdragmc.lowdraglib2.registry;

public enum RegistrationEnvironment {
    ALL, CLIENT_ONLY, SERVER_ONLY, DEV_ONLY
}

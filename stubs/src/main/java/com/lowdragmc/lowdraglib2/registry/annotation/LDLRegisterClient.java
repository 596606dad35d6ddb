// Stand-in for LDLib2 (com.lowdragmc.lowdraglib2, not served here): marks a class to register on the client under a name and registry.
package com.lowdragmc.lowdraglib2.registry.annotation;

import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface LDLRegisterClient {
    String name();

    String group() default "";

    String registry();

    RegistrationEnvironment environment() default RegistrationEnvironment.ALL;
}

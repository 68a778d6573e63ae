package com.ca.apm.acc.copyright;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Carries the copyright notice of a class.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface Copyright
{
    String value();
}

package com.torneno.copilot.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation used to mark a method that contains copilot prompt metadata
 *
 * @see CopilotClass
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface CopilotField {
  /**
   * A short, human-friendly name used in prompts and UI.
   *
   * @return the display name of the method
   */
  String name() default "";

  /**
   * A more detailed description, optimized for prompt generation and human understanding.
   *
   * @return the description of the function
   */
  String description() default "";

  /**
   * A list of valid values
   *
   * @return the list of valid values
   */
  String[] validValues() default {};

  /**
   * If true, the prompt generation logic will check that this instance is not part of a
   * circular reference chain when generating the prompt.
   *
   * @return if true then check for circular reference loops
   */
  boolean checkCircularReference() default false;
}

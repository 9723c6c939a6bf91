package com.torneno.copilot.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Annotation used to mark a class that contains copilot prompt metadata */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface CopilotClass {
  /**
   * A short, human-friendly name used in prompts and UI.
   *
   * @return the display name of the class
   */
  String name() default "";

  /**
   * A more detailed description, optimized for prompt generation and human understanding.
   *
   * @return the description of the class
   */
  String description() default "";

  /**
   * The Generated example input template in copilot prompt format
   *
   * @return the template of the input
   */
  String exampleInputTemplate() default "";
}

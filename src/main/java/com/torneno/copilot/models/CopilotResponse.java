/*
 * Public fields mirror the top-level fields of a chat completion response body.
 */
package com.torneno.copilot.models;

import java.util.List;

public class CopilotResponse {

  public String id;
  public String object;
  public Long created;
  public List<CopilotResponseChoice> choices;
  public CopilotResponseUsage usage;
  public String model;
}

package com.torneno.copilot.generation;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.List;

// The list of values for an attribute on a Copilot Input object.

@SuppressFBWarnings(
    value = {"EI_EXPOSE_REP", "EI_EXPOSE_REP2"})
public record CopilotPromptAttributeValues(String name, List<String> attributeValues) {}

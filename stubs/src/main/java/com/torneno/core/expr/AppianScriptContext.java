// Stand-in for the host platform's evaluation context; the plug-in's functions do not read it.
package com.torneno.core.expr;

public final class AppianScriptContext {
}

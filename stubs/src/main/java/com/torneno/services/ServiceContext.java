// Stand-in for the host platform's service context (who a service call runs as); sign-in is not
// rebuilt, so it holds nothing.
package com.torneno.services;

public final class ServiceContext {
}

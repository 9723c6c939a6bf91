// Stand-in for the host platform's error for an operation that a service does not offer.
package com.torneno.expr.server.environment.epex.services;

public class NotImplementedRuntimeException extends RuntimeException {
}

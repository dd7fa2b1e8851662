package com.ibm.security.util;

/**
 * Stand-in for the outside algorithm-constraints interface: the JDK's public java.security.AlgorithmConstraints.
 */
public interface AlgorithmConstraints extends java.security.AlgorithmConstraints {
}

// Stand-in for the outside algorithm-constraints interface: the JDK's public java.security.AlgorithmConstraints.
package com.ibm.security.util;

public interface AlgorithmConstraints extends java.security.AlgorithmConstraints {
}

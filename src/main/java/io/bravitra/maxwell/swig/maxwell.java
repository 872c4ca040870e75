/*
 * Empty public class with no fields, methods or constructors.
 */
package io.bravitra.maxwell.swig;

public class maxwell {
}

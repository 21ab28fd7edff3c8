/*
 * Subclasses the support-library FileProvider unchanged, so it inherits all of its behavior.
 */
package com.se.cvutils;

public class FileProvider extends android.support.v4.content.FileProvider {
}

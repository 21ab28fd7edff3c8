/*
 * Subclasses FileProvider without adding or overriding anything.
 */
package com.dalveria.appupdate.android;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider {

}

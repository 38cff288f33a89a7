/*
 * Declares an empty class with no fields or methods.
 */
package com.ralsavik.tcmmodule.models.localstore;

public class RawContent {
}

/*
 * Declares an empty package-private class with no fields or methods.
 */
package jp.co.telbedor.smartapp.view;

class UnusedPlaceholder {}

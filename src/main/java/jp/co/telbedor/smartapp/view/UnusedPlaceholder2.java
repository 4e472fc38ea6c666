/*
 * Empty package-private class with no fields, constructors or methods.
 */
package jp.co.telbedor.smartapp.view;

class UnusedPlaceholder2 {
}

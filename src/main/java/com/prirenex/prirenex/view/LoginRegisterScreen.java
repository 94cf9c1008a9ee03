/*
 * Adds nothing of its own beyond what ActivityBase provides.
 */
package com.prirenex.prirenex.view;

public class LoginRegisterScreen extends ActivityBase {

}

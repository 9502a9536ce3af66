/*
 * A screen that adds nothing to BaseActivity; the parent login tests expect it to open after a
 * successful login.
 */
package com.pridevio.insight_school;

public class Changepassword extends BaseActivity {
}

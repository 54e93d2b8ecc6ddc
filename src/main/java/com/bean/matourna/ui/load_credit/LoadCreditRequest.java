/*
 * Declares an empty class with no fields or methods of its own.
 */
package com.bean.matourna.ui.load_credit;

public class LoadCreditRequest {
}

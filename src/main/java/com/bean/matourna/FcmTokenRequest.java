/*
 * Declares an empty class with no fields or methods of its own.
 */
package com.bean.matourna;

public class FcmTokenRequest {
}

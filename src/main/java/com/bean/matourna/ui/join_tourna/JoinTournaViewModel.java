/*
 * A ViewModel subclass that adds no fields or methods.
 */
package com.bean.matourna.ui.join_tourna;

import androidx.lifecycle.ViewModel;

public class JoinTournaViewModel extends ViewModel {
}

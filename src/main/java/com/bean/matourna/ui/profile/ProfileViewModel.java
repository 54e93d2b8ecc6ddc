/*
 * A ViewModel subclass that adds no fields or methods.
 */
package com.bean.matourna.ui.profile;

import androidx.lifecycle.ViewModel;

public class ProfileViewModel extends ViewModel {
}

/*
 * FragmentActivity subclass that adds no behavior of its own.
 */
package com.example.hongqingting.util;

import androidx.fragment.app.FragmentActivity;

public class BaseToActivity extends FragmentActivity {
	
}

package com.eltevia.railway.ui.activity

import android.view.View
import com.google.android.material.behavior.HideBottomViewOnScrollBehavior

/**
 * CoordinatorLayout behaviour of MainActivity's bottom navigation: it slides away while the
 * content scrolls down and comes back when it scrolls up.
 */
class MainBehavior : HideBottomViewOnScrollBehavior<View>()

/*
 * Hosts the app's main screen: a bottom navigation bar bound to the nav host's controller, plus a
 * right-side drawer whose header shows the user's profile and whose statistics item shows device
 * counts per status. onCreate wires views first, then a MainViewModel whose LiveData streams
 * (loading, profile, info, listDevice) push into those views, then the drawer's click handling,
 * then push-token registration. Drawer items open phone authentication behind a biometric check,
 * open the OTP or password screens, or ask for confirmation before calling viewModel.signOut().
 */
package com.eltevia.railway.ui.activity

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.setupWithNavController
import com.bumptech.glide.Glide
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.eltevia.core.data.Device
import com.eltevia.core.util.DialogUtil
import com.eltevia.core.util.LimClient
import com.eltevia.railway.R
import java.util.ArrayList
import java.util.concurrent.Executor

class MainActivity : AppCompatActivity() {

    /**
     * Set in initViewModel and also published through MainViewModel.instance; drawer callbacks and
     * initFireBase call into it, so it must be assigned before those run.
     */
    lateinit var viewModel: MainViewModel
    /**
     * Locked closed in initControl, so it opens only through btnToggle, never by a swipe.
     */
    lateinit var drawerLayout: DrawerLayout
    /**
     * Built once in initControl and reused for every authenticate call from the drawer's
     * phone-auth item.
     */
    lateinit var promptInfo: BiometricPrompt.PromptInfo
    lateinit var biometricPrompt: BiometricPrompt
    lateinit var biometricManager: BiometricManager

    private lateinit var txtEmail: TextView
    private lateinit var txtFullName: TextView
    private lateinit var txtPhone: TextView
    private lateinit var txtNumGood: TextView
    private lateinit var txtNumAlarm: TextView
    private lateinit var txtNumDisconnect: TextView
    private lateinit var txtNumWarning: TextView
    private lateinit var leftMenu: NavigationView
    private lateinit var btnToggle: ImageButton
    private lateinit var executor: Executor
    private lateinit var imgUserPhoto: ImageView
    private lateinit var progressBarHolder: FrameLayout

    /**
     * The order matters: observers in initViewModel write to views found in initControl, and
     * initFireBase uses viewModel straight away, so each step needs the ones before it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        initControl()
        initViewModel()
        initListener()
        initFireBase()
    }

    private fun initControl() {
        val navHostFragment = supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        val navController = navHostFragment.navController
        val bottomNavView: BottomNavigationView = findViewById(R.id.bottom_nav_view)
        (bottomNavView.layoutParams as CoordinatorLayout.LayoutParams).behavior = MainBehavior()
        bottomNavView.setupWithNavController(navController)

        drawerLayout = findViewById(R.id.drawer_layout)
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        leftMenu = findViewById(R.id.left_menu)
        val headerView = leftMenu.getHeaderView(0)
        imgUserPhoto = headerView.findViewById(R.id.img_user_photo)
        txtFullName = headerView.findViewById(R.id.txt_full_name)
        txtEmail = headerView.findViewById(R.id.txt_email)
        txtPhone = headerView.findViewById(R.id.txt_phone)

        // The counters live in the action view of the statistics menu item, not in the header, so
        // they are looked up through that item.
        val menuItem = leftMenu.menu.findItem(R.id.item_statistical)
        val actionView = menuItem.actionView
        txtNumGood = actionView.findViewById(R.id.txt_num_good)
        txtNumAlarm = actionView.findViewById(R.id.txt_num_alarm)
        txtNumWarning = actionView.findViewById(R.id.txt_num_warning)
        txtNumDisconnect = actionView.findViewById(R.id.txt_num_disconnect)
        btnToggle = findViewById(R.id.btn_toggle)
        progressBarHolder = findViewById(R.id.progressBarHolder)

        promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(resources.getString(R.string.biometric_title))
            .setSubtitle(resources.getString(R.string.auth_phone_biometric_title))
            .setNegativeButtonText(resources.getString(R.string.biometric_negative_button))
            .build()
        // The main executor delivers the biometric callbacks on the UI thread, which lets
        // onAuthenticationSucceeded start an activity directly.
        executor = ContextCompat.getMainExecutor(this)
        biometricPrompt =
            BiometricPrompt(
                this,
                executor,
                object : BiometricPrompt.AuthenticationCallback() {
                    // Only success is handled; failure and error callbacks keep the default
                    // behavior, so the user simply stays on this screen.
                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                        super.onAuthenticationSucceeded(result)
                        val intent = Intent(this@MainActivity, AuthPhoneActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NO_USER_ACTION
                        startActivity(intent)
                        overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation)
                    }
                })

        biometricManager = BiometricManager.from(this)
    }

    private fun initListener() {
        leftMenu.setNavigationItemSelectedListener {
            when (it.itemId) {
                R.id.nav_auth_phone -> {
                    // Biometric support is checked on every tap, because enrolment can change
                    // while the app runs; only the three listed error codes show the info dialog,
                    // and any other result does nothing.
                    when (biometricManager.canAuthenticate()) {
                        BiometricManager.BIOMETRIC_SUCCESS -> {
                            biometricPrompt.authenticate(promptInfo)
                        }
                        BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE,
                        BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE,
                        BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> {
                            val text = resources.getString(R.string.biometric_cant_authenticate)
                            DialogUtil.showInfoDialog(text, this@MainActivity, null)
                        }
                    }
                }
                R.id.nav_opt -> {
                    val intent = Intent(this@MainActivity, OTPGenerateActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NO_USER_ACTION
                    startActivity(intent)
                    overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation)
                }
                R.id.nav_change_pass_word -> {
                    val intent = Intent(this@MainActivity, PassWordChangeActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NO_USER_ACTION
                    startActivity(intent)
                    overridePendingTransition(R.anim.slide_up, R.anim.no_animation)
                }
                // Sign-out needs the positive button of the confirmation dialog; every other
                // button only dismisses it.
                R.id.nav_sign_out -> {
                    DialogUtil.showDialogLogOut(this, object : DialogUtil.DialogCallBack {
                        override fun onClickDialog(pAlertDialog: DialogInterface, pDialogType: Int) {
                            if (pDialogType == DialogInterface.BUTTON_POSITIVE) {
                                viewModel.signOut()
                                pAlertDialog.dismiss()
                            } else {
                                pAlertDialog.dismiss()
                            }
                        }
                    })
                }
            }
            // Runs after any item, known or not, and returning true marks the item as handled.
            drawerLayout.closeDrawer(GravityCompat.END)
            true
        }

        btnToggle.setOnClickListener {
            drawerLayout.openDrawer(GravityCompat.END)
        }
    }

    private fun initViewModel() {
        viewModel = ViewModelProvider(this).get(MainViewModel::class.java)
        // Gives the view model a reference to this activity and stores it in the static
        // MainViewModel.instance, so code outside this screen can reach it.
        viewModel.activity = this
        MainViewModel.instance = viewModel

        // While loading is true the progress overlay shows and the window ignores all touches; the
        // false branch is the only place that clears the flag, so it must follow every true.
        viewModel.loading.observe(this, Observer {
            if (it) {
                progressBarHolder.visibility = View.VISIBLE
                window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            } else {
                progressBarHolder.visibility = View.GONE
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            }
        })

        // With no photo path the default icon loads directly; with a path the URL comes from
        // LimClient.convertToUrl and load errors also fall back to the default icon.
        viewModel.profile.observe(this, Observer { profile ->
            if (profile.userPhoto != null) {
                Glide.with(this).load(LimClient.convertToUrl(profile.userPhoto!!))
                    .error(R.drawable.ic_user_default)
                    .into(imgUserPhoto)
            } else {
                Glide.with(this).load(R.drawable.ic_user_default).into(imgUserPhoto)
            }
            txtPhone.text = profile.phone
        })

        viewModel.info.observe(this, Observer { userInfo ->
            txtFullName.text = "${userInfo.firstName} ${userInfo.lastName}".toUpperCase()
            txtEmail.text = userInfo.email
        })

        // Each new list recomputes all four counters from scratch; indices 0 to 3 follow the
        // return order of getNumberStatus.
        viewModel.listDevice.observe(this, Observer { list ->
            val status = getNumberStatus(list)
            txtNumGood.text = status[0].toString()
            txtNumAlarm.text = status[1].toString()
            txtNumWarning.text = status[2].toString()
            txtNumDisconnect.text = status[3].toString()
        })
    }

    private fun initFireBase() {
        // A token cached under fire_base_id is sent straight away; a blank or whitespace-only
        // value counts as missing and triggers a fresh fetch.
        val fireBaseId = LimClient.get("fire_base_id")
        if (fireBaseId.trim() != "") {
            viewModel.updateFireBaseToken(LimClient.get("fire_base_id"))
        } else {
            // Passing this scopes the listener to the activity, so it is removed when the activity
            // stops; the token is cached before it is sent, so later launches take the cached
            // path.
            FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener(this,
                object : OnSuccessListener<InstanceIdResult> {
                    override fun onSuccess(result: InstanceIdResult) {
                        LimClient.put("fire_base_id", result.token)
                        viewModel.updateFireBaseToken(result.token)
                    }
                })
        }
    }

    // Counts devices per status code (good, alarm, warning, disconnect), skipping devices with id 0
    private fun getNumberStatus(devices: ArrayList<Device>): IntArray {
        var good = 0
        var alarm = 0
        var warning = 0
        var disconnect = 0
        for (device in devices) {
            // For example, devices (id 5, "1"), (id 6, "1"), (id 7, "0") and (id 0, "2") give [2,
            // 0, 0, 1]; the id-0 device is skipped.
            if (device.id == 0) { continue }
            // Status strings other than "0" to "3" match no branch and are not counted anywhere.
            when (device.status) {
                "1" -> {
                    good++
                }
                "2" -> {
                    alarm++
                }
                "3" -> {
                    warning++
                }
                "0" -> {
                    disconnect++
                }
            }
        }
        // The order is fixed: good, alarm, warning, disconnect, as read by index in the listDevice
        // observer.
        return intArrayOf(good, alarm, warning, disconnect)
    }
}

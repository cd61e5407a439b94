package com.valrero.authlib.ui

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.ToastUtils
import com.drake.brv.utils.linear
import com.drake.brv.utils.setup
import com.drake.net.Get
import com.drake.net.NetConfig
import com.drake.net.exception.ResponseException
import com.drake.net.utils.fastest
import com.drake.net.utils.scopeDialog
import com.drake.net.utils.scopeNetLife
import com.valrero.authlib.response.UserInfoResponse
import common.AuthStore
import common.OptionsDialog
import databinding.ActivityAuthBinding
import databinding.DialogOptionsBinding
import res.R
import util.UrlUtils

class AuthActivity : AppCompatActivity() {

    private var needsRefresh = false
    private var userInfoLoaded = false
    private lateinit var binding: ActivityAuthBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        i3.d_2.f(this, Color.TRANSPARENT)
        i3.d_2.h(this, true)
        binding = ActivityAuthBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.back.setOnClickListener { onBackClicked(it) }
        binding.title.text = getString(R.string.auth_title)
        binding.etEmail.setText(AuthStore.getUserName(this))
        binding.enter.setOnClickListener { onLoginClicked(it) }
        setupOtherAppsList()
        scopeDialog(cancelable = false) {
            // Whichever mirror answers first supplies the API host
            try {
                val domains = fastest(
                    listOf(
                        Get<String>("https://cdn05042023.gitlink.org.cn/api/v1/repos/example-owner/example-repo/raw/DOMAINS") {
                            setGroup("baseUrl")
                        },
                        Get<String>("https://bitbucket.org/api/2.0/repositories/example-owner/example-repo/src/main/DOMAINS") {
                            setGroup("baseUrl")
                        },
                        Get<String>("https://proxy.example/https://raw.githubusercontent.com/example-owner/example-repo/main/DOMAINS") {
                            setGroup("baseUrl")
                        },
                        Get<String>("https://jsd.onmicrosoft.cn/gh/example-owner/example-repo/DOMAINS") {
                            setGroup("baseUrl")
                        }
                    ), "baseUrl"
                )
                val host = domains.replace("\n", "").trim()
                if (host.isNotEmpty()) {
                    AuthStore.setBaseUrl(this@AuthActivity, host)
                    NetConfig.host = host
                }
            } catch (e: Exception) {
                // Cancellations of the slower requests are not failures
                if (e.message?.contains("cancelled") == false) {
                    showLoggedInState(false)
                    binding.retryLl.visibility = View.VISIBLE
                }
            }
            try {
                if (AuthStore.getToken(this@AuthActivity).isEmpty()) {
                    AuthStore.clear(this@AuthActivity)
                    showLoggedInState(false)
                    return@scopeDialog
                }
                val response = Get<UserInfoResponse>("/sys/user/sysInfo").await()
                AuthStore.setUserName(this@AuthActivity, response.userInfo.userName)
                AuthStore.setExpiredTime(this@AuthActivity, response.userInfo.expiredTime)
                AuthStore.setVip(this@AuthActivity, response.userInfo.vip)
                userInfoLoaded = true
                showLoggedInState(true)
            } catch (e: Exception) {
                showLoggedInState(false)
                if (e is ResponseException && e.tag == "401") {
                    AuthStore.clear(this@AuthActivity)
                    ToastUtils.t("登陆已过期,请重新登陆账号")
                    binding.retryLl.visibility = View.GONE
                } else if (e.message?.contains("cancelled") == false) {
                    ToastUtils.s("请重试" + e.message)
                    binding.retryLl.visibility = View.VISIBLE
                }
            }
        }
        binding.enter.visibility = View.VISIBLE
        binding.accountAction.setOnClickListener { onAccountActionClicked(it) }
        binding.submit.setOnClickListener { onSubmitClicked(it) }
        binding.showOptions.setOnClickListener { onShowOptionsClicked(it) }
        binding.altLogin.setOnClickListener { onAltLoginClicked(it) }
        binding.openAccountPage.setOnClickListener { onOpenAccountPageClicked(it) }
        binding.openUserPage.setOnClickListener { onOpenUserPageClicked(it) }
    }

    override fun onBackPressed() {
        // Block back press to prevent closing the auth page
    }

    override fun onResume() {
        super.onResume()
        if (needsRefresh) {
            needsRefresh = false
            scopeNetLife {
                try {
                    val response = Get<UserInfoResponse>("/sys/user/sysInfo").await()
                    AuthStore.setUserName(this@AuthActivity, response.userInfo.userName)
                    AuthStore.setExpiredTime(this@AuthActivity, response.userInfo.expiredTime)
                    AuthStore.setVip(this@AuthActivity, response.userInfo.vip)
                    userInfoLoaded = true
                    showLoggedInState(true)
                } catch (e: Exception) {
                    showLoggedInState(false)
                    if (e is ResponseException && e.tag == "401") {
                        AuthStore.clear(this@AuthActivity)
                        ToastUtils.t("登陆已过期,请重新登录账号")
                        binding.retryLl.visibility = View.GONE
                    } else {
                        binding.retryLl.visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    private fun setupOtherAppsList() {
        val otherApps = i3.c_2.a().filter {
            it.d().startsWith("com.elven") && it.d() != packageName
        }
        if (otherApps.isNotEmpty()) {
            binding.otherLl.visibility = View.VISIBLE
            binding.recyclerView.linear(RecyclerView.HORIZONTAL).setup {
                addType<i3.c_2.a_2>(R.layout.item_other_app)
                onCreate {
                    itemView.setOnClickListener {
                        packageManager.getLaunchIntentForPackage(getModel<i3.c_2.a_2>().d())?.let {
                            it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            startActivity(it)
                        }
                    }
                }
            }.models = otherApps
        }
    }

    private fun onBackClicked(view: View) {
        finish()
    }

    private fun onLoginClicked(view: View) {
        if (!userInfoLoaded) {
            if (AuthStore.getToken(this).isNotEmpty()) {
                scopeDialog(block = UserInfoLoader(this))
                return
            }
            AuthStore.clear(this)
        }
        com.blankj.utilcode.util.a_2.a(AuthActivity::class.java, true)
    }

    private fun onAccountActionClicked(view: View) {
        scopeDialog(cancelable = false, block = LoginFetchTask(this))
    }

    private fun onSubmitClicked(view: View) {
        val email = binding.etEmail.text.toString()
        val password = binding.etPassword.text.toString()
        val captcha = binding.etCode.text.toString()
        if (email.isEmpty()) {
            ToastUtils.t(getString(R.string.email_empty))
        } else if (password.isEmpty()) {
            ToastUtils.t(getString(R.string.password_empty))
        } else {
            scopeDialog(block = LoginCoroutine(this, email, password, captcha))
        }
    }

    private fun onShowOptionsClicked(view: View) {
        val bottomSheet = OptionsDialog(this)
        val dialogBinding = DialogOptionsBinding.inflate(layoutInflater)
        bottomSheet.setContentView(dialogBinding.root)
        dialogBinding.option.setOnClickListener { onOptionSelected(it) }
        bottomSheet.show()
    }

    private fun onOptionSelected(view: View) {
        scopeDialog(block = CreateOrderCoroutine(this))
    }

    private fun onAltLoginClicked(view: View) {
        scopeDialog(block = LogoutCoroutine(this))
    }

    private fun onOpenAccountPageClicked(view: View) {
        UrlUtils.open(this, "${AuthStore.getBaseUrl(this)}/account.html")
    }

    private fun onOpenUserPageClicked(view: View) {
        UrlUtils.open(this, "${AuthStore.getBaseUrl(this)}/account.html")
    }

    private fun showLoggedInState(vip: Boolean) {
        binding.enter.visibility = View.VISIBLE
        if (vip) {
            binding.loginLl.visibility = View.GONE
            binding.userLl.visibility = View.VISIBLE
            binding.vipBadge.isSelected = AuthStore.isVip(this)
            binding.userName.text = AuthStore.getUserName(this)
            binding.vipInfo.text = if (AuthStore.isVip(this)) {
                "VIP到期时间：" + AuthStore.getExpiredTime(this)
            } else {
                "您尚未开通VIP"
            }
        } else {
            binding.loginLl.visibility = View.VISIBLE
            binding.userLl.visibility = View.GONE
        }
    }

    private fun showCodeSentState() {
        binding.sentaemail.visibility = View.VISIBLE
        binding.etCode.visibility = View.VISIBLE
        ToastUtils.t(getString(R.string.code_sent))
    }
}

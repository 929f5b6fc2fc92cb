/*
 * Exposes account state to the UI through two flows: authState, which each settings update, login,
 * registration or password reset moves to Loading and then to a result or Error, and user, the
 * signed-in User or null. The calls that go through launch run in viewModelScope and unwrap the
 * Result returned by UserRepository with fold. Login and logout also notify the Application when
 * it is an EVPApplication. authState keeps its last result until another call or resetAuthState
 * replaces it.
 */
package com.example.evplayv1.ui.auth

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.evplayv1.EVPApplication
import com.example.evplayv1.data.User
import com.example.evplayv1.data.UserRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class AuthViewModel(
    private val repository: UserRepository,
    private val application: Application
) : ViewModel() {
    private val _authState = MutableStateFlow<AuthState>(AuthState.Idle)
    val authState: StateFlow<AuthState> = _authState

    private val _user = MutableStateFlow<User?>(null)
    val user: StateFlow<User?> = _user

    /**
     * clearInvalidUserData runs before getCurrentUser, so the first user value is read only after
     * the clearing, and it is set synchronously during construction, before any observer collects.
     */
    init {
        repository.clearInvalidUserData()
        _user.value = repository.getCurrentUser()
    }

    /**
     * Only user changes here; authState is left as it is, so no Loading or Error is shown, and any
     * failure clears user to null.
     */
    fun verifyCredentials() {
        viewModelScope.launch {
            repository.verifyCredentials().fold(
                onSuccess = { verifiedUser ->
                    _user.value = verifiedUser
                },
                onFailure = { _user.value = null }
            )
        }
    }

    fun resetAuthState() {
        _authState.value = AuthState.Idle
    }

    fun updateUserSettings(
        email: String? = null,
        shareAnalytics: Boolean? = null,
        vehicleYear: String? = null,
        vehicleModel: String? = null,
        vehicleGeneration: String? = null
    ) {
        // Loading is set before the coroutine is launched, so it is already visible when this call
        // returns.
        _authState.value = AuthState.Loading
        viewModelScope.launch {
            // On success the vehicle fields are saved locally even when they are null, while
            // shareAnalytics is saved only when a value was passed; user is replaced before
            // SettingsUpdated is emitted.
            repository.updateUserSettings(
                email = email,
                shareAnalytics = shareAnalytics,
                vehicleYear = vehicleYear,
                vehicleModel = vehicleModel,
                vehicleGeneration = vehicleGeneration
            ).fold(
                onSuccess = { updatedUser ->
                    repository.saveVehicleInfoLocally(vehicleYear, vehicleModel, vehicleGeneration)
                    shareAnalytics?.let { repository.saveShareAnalyticsLocally(it) }
                    _user.value = updatedUser
                    _authState.value = AuthState.SettingsUpdated
                },
                onFailure = { error ->
                    _authState.value = AuthState.Error(
                        error.message ?: "Failed to update settings"
                    )
                }
            )
        }
    }

    fun login(email: String, password: String) {
        _authState.value = AuthState.Loading
        viewModelScope.launch {
            // The user is set before Authenticated, so observers reacting to it already read the
            // new user.
            repository.loginUser(email, password).fold(
                onSuccess = { loggedInUser ->
                    _user.value = loggedInUser
                    _authState.value = AuthState.Authenticated
                    // Trigger callback after successful login
                    (application as? EVPApplication)?.onUserLogin()
                },
                onFailure = { error ->
                    _authState.value = AuthState.Error(error.message ?: "Login failed")
                }
            )
        }
    }

    fun register(
        email: String,
        password: String,
        name: String,
        shareAnalytics: Boolean,
        selectedYear: String = "",
        selectedVehicle: String = "",
        selectedGeneration: String = ""
    ) {
        _authState.value = AuthState.Loading
        viewModelScope.launch {
            // Registration leaves user unchanged and does not notify the application, so a
            // successful result only moves authState to RegistrationSuccess.
            repository.registerUser(
                email,
                password,
                name,
                shareAnalytics,
                selectedYear,
                selectedVehicle,
                selectedGeneration
            ).fold(
                onSuccess = {
                    _authState.value = AuthState.RegistrationSuccess
                },
                onFailure = { error ->
                    _authState.value = AuthState.Error(error.message ?: "Registration failed")
                }
            )
        }
    }

    /**
     * Runs synchronously with no Loading state, in the order repository logout, user cleared,
     * authState reset to Idle, and then the application notified.
     */
    fun logout() {
        repository.logout()
        _user.value = null
        _authState.value = AuthState.Idle

        // Trigger callback after logout
        (application as? EVPApplication)?.onUserLogout()
    }

    /**
     * Asks the repository on each call instead of reading the user flow.
     */
    fun isLoggedIn(): Boolean = repository.isLoggedIn()

    fun requestPasswordReset(email: String) {
        _authState.value = AuthState.Loading
        viewModelScope.launch {
            // The success value is carried in PasswordResetSent so the UI can show it; the
            // fallback text is used only when the error has no message.
            repository.requestPasswordReset(email).fold(
                onSuccess = { message ->
                    _authState.value = AuthState.PasswordResetSent(message)
                },
                onFailure = { error ->
                    _authState.value = AuthState.Error(
                        error.message ?: "Failed to send reset email"
                    )
                }
            )
        }
    }
}

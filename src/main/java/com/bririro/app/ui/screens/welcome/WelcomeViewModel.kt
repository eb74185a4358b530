package com.bririro.app.ui.screens.welcome

import androidx.lifecycle.ViewModel

class WelcomeViewModel : ViewModel()

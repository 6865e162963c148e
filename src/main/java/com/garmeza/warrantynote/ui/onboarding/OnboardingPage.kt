/*
 * Holds the image, title and subtitle resource IDs for one walkthrough page.
 */
package com.garmeza.warrantynote.ui.onboarding

data class OnboardingPage(
    val imageRes: Int,
    val titleRes: Int,
    val subtitleRes: Int,
)

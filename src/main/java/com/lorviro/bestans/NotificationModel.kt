/*
 * Holds one notification's id, display texts and full text, all with defaults.
 */
package com.lorviro.bestans

data class NotificationModel(
    val id: Int = 0,
    val title: String = "",
    val subtitle: String = "",
    val timestamp: String = "",
    val fullText: String = ""
)

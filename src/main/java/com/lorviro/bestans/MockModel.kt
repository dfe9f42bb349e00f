/*
 * Holds an id, title, subtitle, time string and list of questions.
 */
package com.lorviro.bestans

data class MockModel(
    val id: String,
    val title: String,
    val subtitle: String,
    val time: String,
    val questionList: List<QuestionsModel>
) {
    constructor() : this("", "", "", "", emptyList())
}

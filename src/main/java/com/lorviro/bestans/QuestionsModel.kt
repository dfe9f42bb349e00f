package com.lorviro.bestans

/**
 * One question: its text, its options, and the text of the correct option. Mock exams, old files
 * and study sets all carry it; QuestionModel and QuestionModel2 are the same class.
 */
data class QuestionsModel(
    val question: String = "",
    val options: List<String> = emptyList(),
    val correct: String = ""
)

typealias QuestionModel = QuestionsModel

typealias QuestionModel2 = QuestionsModel

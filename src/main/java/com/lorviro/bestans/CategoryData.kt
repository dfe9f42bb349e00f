/*
 * Tagged map of quiz entries by key; defaults permit a no-argument constructor.
 */
package com.lorviro.bestans

data class CategoryData(
    val tag: String = "",
    val data: Map<String, QuizModel2> = emptyMap()
)

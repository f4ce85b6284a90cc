package com.yandex.metrica

/**
 * Marks a class whose members must stay out-of-line (they touch APIs newer than the minimum SDK).
 */
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION)
annotation class DoNotInline

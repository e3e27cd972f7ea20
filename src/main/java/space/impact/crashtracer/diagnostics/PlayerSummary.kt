/*
 * Turns an incident report and an optional analysis result into a three-line crash summary, kept
 * in both Russian and English. The companion's create builds a cause sentence from the report's
 * source, exception types, description and phase. It adds a line about suspected mods and the held
 * item or container, then stores the client language. text renders only one of the two lists,
 * picking Russian when that language starts with "ru" in any letter case and English otherwise.
 */
package space.impact.crashtracer.diagnostics

/**
 * create fills both lists in parallel with the same three entries in the same order; language
 * defaults to en_US when not given.
 */
data class PlayerSummary(
    val russian: List<String>,
    val english: List<String>,
    val language: String = "en_US"
) {
    /**
     * Russian is picked for any language that starts with "ru" regardless of case, such as ru_RU
     * or RU_ru; en_GB or de_DE fall back to English. The output is a heading, a blank line and
     * then the lines joined by newlines, and the final appendLine leaves a trailing newline.
     */
    fun text(): String = if (language.startsWith("ru", true)) {
        buildString {
            appendLine("Crash Tracer — краткая сводка")
            appendLine()
            appendLine(russian.joinToString("\n"))
        }
    } else {
        buildString {
            appendLine("Crash Tracer — short summary")
            appendLine()
            appendLine(english.joinToString("\n"))
        }
    }

    companion object {
        fun create(report: IncidentReport, analysis: AnalysisResult?): PlayerSummary {
            val types = report.exceptions.nodes.map(ExceptionNode::type)
            // The server counts as integrated if any frame mentions the IntegratedServer class or
            // any environment key starts with "world.client:"; either signal alone is enough.
            val integratedFromStack = report.exceptions.nodes.any { node ->
                node.frames.any {
                    it.contains("server.integrated.IntegratedServer.")
                }
            }
            val integratedFromWorld = report.context.environment.keys.any { it.startsWith("world.client:") }
            val integrated = integratedFromStack || integratedFromWorld
            val serverRu = if (integrated) "Внутренний сервер" else "Сервер"
            val serverEn = if (integrated) "The internal server" else "The server"
            // This is an exact, case-sensitive comparison. The "stopped" or "encountered an error"
            // wording only reaches the output through the right-click and packet-failure branches
            // below.
            val packet = report.description == "Ticking memory connection"
            val packetRu = if (packet) "$serverRu остановлен" else "Ошибка ${
                if (integrated) {
                    "внутреннего сервера"
                } else {
                    "сервера"
                }
            }"
            val packetEn = if (packet) "$serverEn stopped" else "$serverEn encountered an error"
            val interaction = report.interaction
            // This is true only when a before snapshot exists and its sneaking is exactly true; a
            // missing interaction or snapshot counts as no Shift.
            val shift = interaction?.before?.sneaking == true
            // The branches are checked top to bottom and the first match wins. For example, a
            // watchdog report that also holds an OutOfMemoryError gets the watchdog sentence. A
            // jvm-native-log report with a ClassNotFoundException gets the class-loading sentence,
            // because that check comes first.
            val (ruCause, enCause) = when {
                report.source == "watchdog" -> {
                    Pair(
                        "Игра слишком долго не отвечает.",
                        "The game stopped responding for too long."
                    )
                }

                types.any { it.endsWith("OutOfMemoryError") } -> {
                    Pair(
                        "Игре не хватило памяти Java.",
                        "The game ran out of Java memory."
                    )
                }

                types.any { value ->
                    value.endsWith("ClassNotFoundException") ||
                        value.endsWith("NoClassDefFoundError")
                } -> {
                    Pair(
                        "Не удалось загрузить нужный класс. Возможна несовместимость модов.",
                        "A required class could not load. Mods may be incompatible."
                    )
                }

                report.source == "jvm-native-log" -> {
                    Pair(
                        "Сбой Java или нативной библиотеки.",
                        "Java or a native library crashed."
                    )
                }

                // This matches "manual" anywhere in the description, ignoring case.
                report.description.contains("manual", true) -> {
                    Pair(
                        "Создан тестовый диагностический отчёт.",
                        "A test diagnostic report was created."
                    )
                }

                InteractionDetails.isRightClick(report) -> {
                    Pair(
                        "$packetRu при обработке ${
                            if (shift) {
                                "Shift+ПКМ"
                            } else {
                                "правого клика"
                            }
                        }.",
                        "$packetEn while processing ${
                            if (shift) {
                                "Shift + right click"
                            } else {
                                "a right click"
                            }
                        }."
                    )
                }

                InteractionDetails.isPacketFailure(report) -> {
                    Pair(
                        "$packetRu при обработке действия игрока.",
                        "$packetEn while processing a player action."
                    )
                }

                // "INITIAL" may appear anywhere in the phase but is case-sensitive, while
                // "BOOTSTRAP" must match the whole phase.
                report.context.phase.contains("INITIAL") || report.context.phase == "BOOTSTRAP" ||
                    report.source == "launchwrapper-failure" -> {
                    Pair(
                        "Ошибка при запуске игры.",
                        "An error occurred while starting the game."
                    )
                }

                // This case-insensitive check is reached only when no earlier branch matched.
                report.description.contains("server tick", true) -> {
                    Pair(
                        "Ошибка внутреннего сервера: мир был остановлен.",
                        "The internal server failed and the world stopped."
                    )
                }

                else -> {
                    Pair(
                        "В игре произошла ошибка.",
                        "An error occurred in the game."
                    )
                }
            }
            // At most two suspects are kept; a null analysis or null suspect list gives an empty
            // list.
            val suspects = analysis?.suspects?.take(2).orEmpty()
            // Carriage returns, line feeds and section signs become spaces, and the result is cut
            // to 80 characters so a mod name stays on one summary line.
            fun clean(value: String) = value
                .replace(Regex("[\r\n§]"), " ")
                .take(80)
            // Each modId is mapped to the name of the first mod with the same id, or to the id
            // itself when no mod matches or the name is null. The results are joined with ", ", so
            // suspects "foo" and "bar", with only foo known as "Foo Mod", give "Foo Mod, bar".
            val names = suspects.map { suspect ->
                report.context.mods.firstOrNull { it.id == suspect.modId }?.name
                    ?: suspect.modId
            }.joinToString { clean(it) }
            // The item comes from the before snapshot first, then from the at-failure snapshot,
            // then from the packet item.
            val heldItem = interaction?.before?.heldItem ?: interaction?.atFailure?.heldItem ?: interaction?.packetItem
            val container = interaction?.atFailure?.container
            // The name is the registry name, or else the class name after the last dot, so
            // "a.b.ItemWrench" becomes "ItemWrench"; the metadata follows in parentheses.
            val itemRu = heldItem?.let { item ->
                val name = item.registryName ?: item.itemClass.substringAfterLast('.')
                "Предмет: $name (${item.metadata})."
            }
            val containerRu = container?.let {
                "Интерфейс: ${it.type.substringAfterLast('.')}."
            }
            val itemEn = heldItem?.let { item ->
                val name = item.registryName ?: item.itemClass.substringAfterLast('.')
                "Item: $name (${item.metadata})."
            }
            val containerEn = container?.let {
                "Container: ${it.type.substringAfterLast('.')}."
            }
            // With no interaction this stays empty. Otherwise the item and container sentences are
            // joined by spaces after one leading space, so an interaction with neither still adds
            // a single space.
            val ruInteraction = if (interaction == null) "" else listOfNotNull(itemRu, containerRu).joinToString(" ", prefix = " ")
            val enInteraction = if (interaction == null) "" else listOfNotNull(itemEn, containerEn).joinToString(" ", prefix = " ")
            // Only the first suspect's confidence is checked, against the exact string "HIGH"; a
            // null analysis is reported as still running before the suspects are looked at.
            val related = when {
                analysis == null -> Pair(
                    "Причина: анализ ещё выполняется.",
                    "Cause: analysis is still running."
                )

                suspects.isEmpty() -> Pair(
                    "Точная причина не установлена.",
                    "The exact cause is unknown."
                )

                suspects.first().confidence == "HIGH" -> Pair(
                    "Ошибка преобразования связана с: $names. Первопричина не доказана.",
                    "A failing transformation is linked to: $names. Root cause is unproven."
                )

                else -> Pair(
                    "Возможная связь: $names. Это предположение, не доказанный виновник.",
                    "Possibly related: $names. This is a clue, not a proven culprit."
                )
            }
            // The three lines are the cause, the suspect line with interaction details appended,
            // and a fixed request to send the ZIP.
            val russian = listOf(
                ruCause,
                related.first + ruInteraction,
                "Отправьте ZIP разработчику сборки и опишите, что делали перед ошибкой."
            )
            val english = listOf(
                enCause,
                related.second + enInteraction,
                "Send the ZIP to your modpack developer and describe what you were doing."
            )
            // The language comes from the "client.language" environment entry and falls back to
            // en_US when that entry is absent.
            return PlayerSummary(
                russian,
                english,
                report.context.environment["client.language"] ?: "en_US"
            )
        }
    }
}

package net.lorledor.portinglauncher

import org.json.JSONObject

/** 버그 리포트로 보낼 내용의 묶음. */
class BugReportPayload(
    val category: String,              // 대표 코드
    val gameSlug: String?,
    val romName: String?,
    val title: String,
    val body: String,
    val device: JSONObject?,
    val media: List<BugReportMedia>,
    val categories: String = category, // 쉼표로 구분한 코드. 생략하면 category 하나
)

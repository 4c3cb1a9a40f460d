package com.cyretix.pos.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.cyretix.pos.data.Repo

@Composable
private fun ColumnScope.ReportsRightDayBars(rep: Repo.Report) {
    // Only the last five characters of each day label are kept; shorter labels stay whole.
    Bars(rep.byDay.map { it.copy(label = it.label.takeLast(5)) })
}

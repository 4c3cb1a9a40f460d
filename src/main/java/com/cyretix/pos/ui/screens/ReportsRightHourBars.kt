package com.cyretix.pos.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.cyretix.pos.data.Repo

@Composable
private fun ColumnScope.ReportsRightHourBars(rep: Repo.Report) {
    // Hour labels go to Bars unchanged, unlike the trimmed day labels.
    Bars(rep.byHour)
}

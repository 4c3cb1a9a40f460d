/*
 * Deletes a member type from the shared repository by its id.
 */
package com.cyretix.pos.ui.screens

import com.cyretix.pos.App
import com.cyretix.pos.data.MemberType

suspend fun deleteMemberType(m: MemberType) {
    App.repo.deleteMemberType(m.id)
}

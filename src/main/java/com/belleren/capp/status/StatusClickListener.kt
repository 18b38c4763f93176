/*
 * Callbacks for opening a status with its saved state, or saving it.
 */
package com.belleren.capp.status

interface StatusClickListener {

    fun onStatusClick(path: String, isSaved: Boolean)
    fun onSaveClick(path: String)
}

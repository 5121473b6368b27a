/*
 * Writes an empty string under the selected-project key inside the block passed to k0_2.T. It then
 * runs a new ProjectWidget as a ProjectActionStep with the same context and state.
 */
package app.syvavo.syvavo

import android.content.Context

import androidx.datastore.preferences.protobuf.k0_2

import params.Preferences

import project.ProjectPreferenceKeys
import project.ProjectWidget

import widget.ActionState
import widget.ProjectActionStep

import callback.ProjectAction

class ClearProjectAction : ProjectAction {

    override suspend fun run(
        context: Context,
        state: ActionState,
        preferences: Preferences
    ) {
        // Clear da variável (datastore)
        k0_2.T(context, state) { preferences ->
                preferences[ProjectPreferenceKeys.selectedProjectKey] = ""
        }

        // Atualiza o widget
        val actionStep: ProjectActionStep = ProjectWidget()
        // Runs only after the write call returns; the incoming preferences are not passed to the
        // step.
        actionStep.run(context, state)
    }
}

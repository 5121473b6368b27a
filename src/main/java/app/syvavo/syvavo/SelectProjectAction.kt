/*
 * Takes the project id from the action's own preferences and stores it under the same key through
 * k0_2.T. It then runs a new ProjectWidget step with the same context and state.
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

class SelectProjectAction : ProjectAction {

    override suspend fun run(
        context: Context,
        state: ActionState,
        preferences: Preferences
    ) {
        // Ler id dos parâmetros da ação
        val projectId = preferences.values[ProjectPreferenceKeys.selectedProjectKey] as String?
            ?: return

        // Reached only for a non-null String: a missing value returns early and skips both the
        // write and the widget step, and a non-String value makes the cast throw.
        k0_2.T(context, state) {
            it[ProjectPreferenceKeys.selectedProjectKey] = projectId
        }

        // Atualiza o widget
        val actionStep: ProjectActionStep = ProjectWidget()
        actionStep.run(context, state)
    }
}

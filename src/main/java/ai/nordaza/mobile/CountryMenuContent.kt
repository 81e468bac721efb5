/*
 * Emits one DropdownMenuItem per country, each with a click handler remembered across
 * recompositions. The handlers read the edit callback and form through State at click time, so
 * they act on current values rather than those present when the handler was built. Both menu open
 * flags are MutableStates passed in.
 */
package ai.nordaza.mobile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

/**
 * 국가 드롭다운 항목. 선택하면 두 메뉴를 닫고, 다른 국가일 때만 `paisUbicacion`을 바꾸며 `ciudadUbicacion`·`ubicacion`을 비운다.
 */
internal class CountryMenuContent(
    private val paises: List<String>,
    private val cityMenu: MutableState<Boolean>,
    private val pais: String,
    private val edit: State<(FormularioVacante) -> Unit>,
    private val latest: State<FormularioVacante>,
    private val countryMenu: MutableState<Boolean>,
) {
    @Composable
    fun invoke(receiver: ColumnScope) {
        paises.forEach { p ->
            val countryOnClick =
                remember(cityMenu, p, pais, edit, latest) {
                    val sel = p
                    val cur = pais
                    {
                        countryMenu.value = false
                        cityMenu.value = false
                        // Picking the country already selected only closes the menus and keeps
                        // city and location as they are.
                        if (sel != cur) {
                            // The form is read at click time, so copy keeps other fields edited
                            // since composition.
                            edit.value.invoke(
                                latest.value.copy(
                                    paisUbicacion = sel,
                                    ciudadUbicacion = null,
                                    ubicacion = null,
                                ),
                            )
                        }
                    }
                }
            DropdownMenuItem(
                text = { CountryLabel(p) },
                onClick = countryOnClick,
                modifier = Modifier.testTag("ubicacion-pais-$p"),
            )
        }
    }
}

@Composable
private fun CountryLabel(pais: String) {
    Text(pais)
}

/*
 * Drives the step-by-step vacancy creation dialog from a preparation and a form. The step list is
 * recomputed from the form on every call, so answers such as modality, new-destination choice or
 * contract type add or remove steps. Each step has a validator and a question; paso resumes at the
 * saved step or at the first failing one, and siguiente and anterior move within the current list.
 */
package ai.nordaza.mobile

import ai.nordaza.domain.OrganizationalNodeType

    object VacanteConversacion {
        /**
         * Only applies when no new destination is being added; returns the first node, in
         * preparation order, that is selected and whose type the chosen modality accepts, or null
         * when the modality is unset.
         */
        fun nodo(preparacion: PreparacionVacante, form: FormularioVacante): NodoVacante? =
            preparacion.nodos.firstOrNull {
                !form.agregarUbicacion && it.id in form.nodoIds && form.modalidad?.acepta(it.tipo) == true
            }

        /**
         * A matched node's own location wins over the location typed into the form.
         */
        fun ubicacion(preparacion: PreparacionVacante, form: FormularioVacante): UbicacionVacante? =
            nodo(preparacion, form)?.ubicacion ?: form.ubicacion

        /**
         * Keeps the form's country only if the organization has it; otherwise falls back to the
         * sole country, or empty. Example: countries [MX, CO] with form CO gives CO, with form AR
         * gives empty; countries [MX] with form AR gives MX.
         */
        fun pais(preparacion: PreparacionVacante, form: FormularioVacante): String =
            form.paisUbicacion?.takeUnless { it !in preparacion.paises }?.takeIf { it in preparacion.paises }
                ?: preparacion.paises.singleOrNull().orEmpty()

        /**
         * Example: a modality requiring a location, an existing node that has a location and a
         * permanent contract give MODALIDAD, DESTINO, UBICACION, PLAZAS, CONTRATO, FECHA,
         * CONDICIONES, REVISION.
         */
        fun pasos(preparacion: PreparacionVacante, form: FormularioVacante): List<PasoVacante> =
            buildList {
                add(PasoVacante.MODALIDAD)
                add(PasoVacante.DESTINO)
                if (form.agregarUbicacion) {
                    // The destination type is asked only for modalities that do not need a
                    // physical location.
                    if (form.modalidad?.requiereUbicacion == false) add(PasoVacante.TIPO_DESTINO)
                    add(PasoVacante.NOMBRE_DESTINO)
                }
                if (form.modalidad?.requiereUbicacion == true) {
                    if (nodo(preparacion, form)?.ubicacion == null) {
                        // Country and city are skipped when the matched node already has a
                        // location; the country question is also skipped when the organization has
                        // exactly one country.
                        if (preparacion.paises.size != 1) add(PasoVacante.PAIS)
                        add(PasoVacante.CIUDAD)
                    }
                    add(PasoVacante.UBICACION)
                }
                add(PasoVacante.PLAZAS)
                add(PasoVacante.CONTRATO)
                if (form.tipoContrato == TipoContratoVacante.TEMPORAL) add(PasoVacante.DURACION)
                add(PasoVacante.FECHA)
                add(PasoVacante.CONDICIONES)
                add(PasoVacante.REVISION)
            }

        fun paso(preparacion: PreparacionVacante, form: FormularioVacante): PasoVacante {
            val lista = pasos(preparacion, form)
            // A saved step that has dropped out of the list is ignored; then the first step with
            // errors is chosen, and REVISION when all pass.
            return PasoVacante.entries.firstOrNull { it.name == form.pasoConversacion }
                ?.takeIf { it in lista }
                ?: lista.firstOrNull { errores(it, preparacion, form).isNotEmpty() }
                ?: PasoVacante.REVISION
        }

        fun siguiente(actual: PasoVacante, preparacion: PreparacionVacante, form: FormularioVacante): PasoVacante =
            pasos(preparacion, form).let { lista -> lista.getOrNull(lista.indexOf(actual) + 1) ?: PasoVacante.REVISION }

        fun anterior(actual: PasoVacante, preparacion: PreparacionVacante, form: FormularioVacante): PasoVacante? =
            pasos(preparacion, form).let { lista -> lista.getOrNull(lista.indexOf(actual) - 1) }

        fun errores(paso: PasoVacante, preparacion: PreparacionVacante, form: FormularioVacante): List<String> = when (paso) {
            PasoVacante.MODALIDAD -> listOfNotNull(
                "Selecciona la modalidad de trabajo.".takeIf { form.modalidad == null }
            )
            PasoVacante.DESTINO -> listOfNotNull(
                "Selecciona un destino o crea uno nuevo.".takeIf {
                    // Without a new destination exactly one node must be selected and accepted by
                    // the modality; when creating one, no existing node may be selected.
                    !form.agregarUbicacion && (form.nodoIds.size != 1 || nodo(preparacion, form) == null) ||
                        form.agregarUbicacion && form.nodoIds.isNotEmpty()
                }
            )
            PasoVacante.TIPO_DESTINO -> listOfNotNull(
                "Selecciona si es un área, un equipo o una unidad.".takeIf {
                    form.tipoNuevoNodo !in listOf(
                        OrganizationalNodeType.AREA_DEPARTAMENTO,
                        OrganizationalNodeType.EQUIPO,
                        OrganizationalNodeType.UNIDAD_NEGOCIO
                    )
                }
            )
            PasoVacante.NOMBRE_DESTINO -> listOfNotNull(
                "Escribe un nombre de hasta 160 caracteres para el nuevo destino."
                    .takeIf { form.nuevaUbicacion.isBlank() || form.nuevaUbicacion.length > 160 }
            )
            PasoVacante.PAIS -> listOfNotNull(
                "Selecciona uno de los países de tu organización.".takeIf { pais(preparacion, form).isBlank() }
            )
            PasoVacante.CIUDAD -> listOfNotNull(
                "Selecciona la ciudad donde se trabajará."
                    .takeIf { form.ciudadUbicacion == null || pais(preparacion, form).isBlank() }
            )
            PasoVacante.UBICACION -> listOfNotNull(
                when {
                    // A missing location fails the validity check first, so the country message
                    // appears only for a valid location outside the organization's countries.
                    ubicacion(preparacion, form)?.valida() != true ->
                        "Elige señalar una ubicación específica o continuar solo con la ciudad."
                    ubicacion(preparacion, form)?.pais !in preparacion.paises ->
                        "La ubicación debe estar en uno de los países de tu organización."
                    else -> null
                }
            )
            // Non-numeric text fails as well, because toIntOrNull gives null; "0" and "1000" fail,
            // "1" and "999" pass.
            PasoVacante.PLAZAS -> listOfNotNull(
                "Indica una cantidad de plazas entre 1 y 999."
                    .takeIf { form.plazas.toIntOrNull() !in 1..999 }
            )
            PasoVacante.CONTRATO -> listOfNotNull(
                "Selecciona el tipo de contratación.".takeIf { form.tipoContrato == null }
            )
            PasoVacante.DURACION -> listOfNotNull(
                "Indica cuánto durará la contratación temporal."
                    .takeIf { form.duracion.toIntOrNull() !in 1..999 }
            )
            PasoVacante.FECHA -> listOfNotNull(
                "Selecciona la fecha requerida de inicio de labores."
                    .takeIf { !FormularioVacante.fechaValida(form.fechaIncorporacion) }
            )
            PasoVacante.CONDICIONES -> listOfNotNull(
                "Las condiciones particulares admiten hasta 2000 caracteres."
                    .takeIf { form.condicionesParticulares.length > 2_000 }
            )
            // The review step runs the form's full validation against the known nodes and
            // countries.
            PasoVacante.REVISION -> form.errores(preparacion.nodos, preparacion.paises)
        }

        fun pregunta(paso: PasoVacante, form: FormularioVacante): String = when (paso) {
            PasoVacante.MODALIDAD -> "¿Cuál será la modalidad de trabajo?"
            // A null modality gets the office or branch wording, the same as a modality that needs
            // a location.
            PasoVacante.DESTINO ->
                if (form.modalidad?.requiereUbicacion == false) "¿Cuál es el nombre del área, equipo o unidad a la que pertenecerá esta plaza?"
                else "¿Cuál es el nombre de la oficina/sucursal donde se cubrirá esta plaza?"
            PasoVacante.TIPO_DESTINO -> "¿Qué tipo de destino vas a crear?"
            PasoVacante.NOMBRE_DESTINO ->
                if (form.modalidad?.requiereUbicacion == false) "¿Cuál es el nombre del área, equipo o unidad a la que pertenecerá esta plaza?"
                else "¿Cuál es el nombre de la oficina/sucursal donde se cubrirá esta plaza?"
            PasoVacante.PAIS -> "¿En qué país se trabajará?"
            PasoVacante.CIUDAD -> "¿En qué ciudad se trabajará?"
            PasoVacante.UBICACION -> "¿Deseas señalar una ubicación específica para encontrar los candidatos más cercanos a esta oficina/sucursal?"
            PasoVacante.PLAZAS -> "¿Cuántas plazas necesitas cubrir?"
            PasoVacante.CONTRATO -> "¿Qué tipo de contratación necesitas?"
            PasoVacante.DURACION -> "¿Cuánto durará la contratación temporal?"
            PasoVacante.FECHA -> "Fecha requerida de inicio de labores"
            PasoVacante.CONDICIONES -> "¿Hay condiciones particulares para esta vacante?"
            PasoVacante.REVISION -> "Revisa tu vacante antes de guardarla."
        }
    }

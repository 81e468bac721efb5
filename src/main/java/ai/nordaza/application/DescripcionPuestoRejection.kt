/*
 * Holds the string reason codes for rejections in the job-description use case, grouped by the
 * part of the description they concern. Each code is a const val, so its text is inlined at every
 * use within the module.
 */
package ai.nordaza.application

/**
 * Catálogo local de motivos de rechazo del caso de uso de descripción. Vive en la
 * capa de aplicación y expresa rechazos de dominio en lenguaje propio.
 */
internal object DescripcionPuestoRejection {
    /**
     * Renaming a constant leaves its code unchanged, but editing the string changes the code
     * itself.
     */
    const val CROSS_ORGANIZATION = "cross_organization"
    const val PUESTO_NOT_FOUND = "puesto_master_not_found"
    const val REVISION_NOT_FOUND = "description_revision_not_found"

    const val OBJECTIVE_BLANK = "objective_blank"
    const val OBJECTIVE_LEVEL_RANGE = "objective_level_out_of_range"

    const val ACCOUNTABILITY_RANGE = "accountability_out_of_range"

    const val FUNCTION_LIMIT = "function_limit_exceeded"
    const val FUNCTION_BLANK = "function_description_blank"
    const val FUNCTION_CONTEXT_BLANK = "function_context_blank"
    const val FUNCTION_ORDER_DUPLICATE = "function_order_duplicate"
    /**
     * Duplicate orders and out-of-range orders have separate codes, so the two failures can be
     * told apart.
     */
    const val FUNCTION_ORDER_RANGE = "function_order_out_of_range"
    const val FUNCTION_LEVEL_RANGE = "function_level_out_of_range"

    const val COMPETENCE_LIMIT = "competence_limit_exceeded"
    const val COMPETENCE_DUPLICATE = "competence_duplicate"

    const val SCHEDULE_DAYS_EMPTY = "schedule_days_empty"
    const val SCHEDULE_TIME_RANGE = "schedule_time_out_of_range"
    /**
     * This is kept apart from the time-range code, so a time outside the allowed range and a
     * window whose end does not follow its start are reported differently.
     */
    const val SCHEDULE_END_NOT_AFTER_START = "schedule_end_not_after_start"

    const val SALARY_NEGATIVE = "salary_negative"
    /**
     * This is separate from the negative-salary code, so a bad bound and a reversed pair can be
     * told apart.
     */
    const val SALARY_MAX_BELOW_MIN = "salary_max_below_min"

    const val TRAVEL_DETAIL_REQUIRED = "travel_detail_required"
    const val VISA_COUNTRIES_REQUIRED = "visa_countries_required"
    const val LICENSE_TYPE_REQUIRED = "license_type_required"
    const val VEHICLE_TYPE_REQUIRED = "vehicle_type_required"
    const val VEHICLE_OTHER_REQUIRED = "vehicle_other_required"
    const val AGE_RANGE_INVALID = "age_range_invalid"
}

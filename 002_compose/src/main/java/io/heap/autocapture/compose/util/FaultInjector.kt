/*
 * Declares the contract between a test runner and a fault injector. The runner picks a fault point
 * from Type, hands it over with load, and turns the injector on with enable. inject names the
 * point being reached. Each Type carries a faultName string that identifies the point as text.
 * Most points come in pairs: a plain entry and a JOB_RUNNER entry. A faultName does not always
 * mirror its constant name; for example, COMPOSE_BEFORE_SKIP_TO_GROUP_FAULT maps to a string
 * ending in skip_to_group_end_fault. Any code that matches faults as text has to compare against
 * faultName rather than the enum constant's name. The companion keeps one shared slot for the
 * injector the runner's static calls forward to.
 */
package io.heap.autocapture.compose.util

import androidx.annotation.VisibleForTesting

/**
 * Implementations decide what loading, enabling and injecting actually do. This interface fixes
 * only the three entry points and the set of points they accept.
 */
internal interface FaultInjector {
    /**
     * Reached through loadSyringe in the companion with the fault type the runner chose. Calling
     * it several times with different types passes each one through in turn; whether they stack or
     * replace each other is left to the implementation.
     */
    fun load(faultType: Type)
    /**
     * Receives the fault point being reached. Nothing in the companion forwards to it, so it is
     * called directly on an injector instance.
     */
    fun inject(faultType: Type)
    /**
     * Reached through enableFaultInjector. Takes no argument, so which faults are affected depends
     * on what was loaded beforehand.
     */
    fun enable()

    // Enum that represents fault injection points that the test runner can cause.

    // Faults are placed at strategic points so that any kind of code can be made to fail.
    enum class Type(val faultName: String) {
        /* Assorted restart group faults */

        COMPOSE_START_RESTART_GROUP_GENERAL_FAULT(
            "compose_start_restart_group_general_fault"
        ),
        COMPOSE_START_RESTART_GROUP_GENERAL_JOB_RUNNER_FAULT(
            "compose_start_restart_group_general_job_runner_fault"
        ),

        // Text(String)
        COMPOSE_START_RESTART_GROUP_TEXT_STRING_FAULT(
            "compose_start_restart_group_text_string_fault"
        ),
        COMPOSE_START_RESTART_GROUP_TEXT_STRING_JOB_RUNNER_FAULT(
            "compose_start_restart_group_text_string_job_runner_fault"
        ),

        // Text(AnnotatedString)
        COMPOSE_START_RESTART_GROUP_TEXT_ANNOTATED_STRING_FAULT(
            "compose_start_restart_group_text_annotated_string_fault"
        ),
        COMPOSE_START_RESTART_GROUP_TEXT_ANNOTATED_STRING_JOB_RUNNER_FAULT(
            "compose_start_restart_group_text_annotated_string_job_runner_fault"
        ),

        // Generic Restart Groups passing a Content Description 
        COMPOSE_START_RESTART_GROUP_CONTENT_DESCRIPTION_FAULT(
            "compose_start_restart_group_content_description_fault"
        ),
        COMPOSE_START_RESTART_GROUP_CONTENT_DESCRIPTION_JOB_RUNNER_FAULT(
            "compose_start_restart_group_content_description_job_runner_fault"
        ),

        // Restart Groups in the shape of composable lambdas
        COMPOSE_START_RESTART_GROUP_LAMBDA_FAULT(
            "compose_start_restart_group_lambda_fault"
        ),
        COMPOSE_START_RESTART_GROUP_LAMBDA_JOB_RUNNER_FAULT(
            "compose_start_restart_group_lambda_job_runner_fault"
        ),

        /* Defaults Group */
        COMPOSE_START_DEFAULTS_GROUP_FAULT(
            "compose_start_defaults_group_fault"
        ),
        COMPOSE_START_DEFAULTS_GROUP_JOB_RUNNER_FAULT(
            "compose_start_defaults_group_job_runner_fault"
        ),

        // An event fired before a group is skipped to the end
        COMPOSE_BEFORE_SKIP_TO_GROUP_FAULT(
            "compose_before_skip_to_group_end_fault"
        ),
        COMPOSE_BEFORE_SKIP_TO_GROUP_JOB_RUNNER_FAULT(
            "compose_before_skip_to_group_end_job_runner_fault"
        ),

        // Times the fault to the moment after a group is skipped to the end
        COMPOSE_AFTER_SKIP_TO_GROUP_FAULT(
            "compose_after_skip_to_group_end_fault"
        ),
        COMPOSE_AFTER_SKIP_TO_GROUP_JOB_RUNNER_FAULT(
            "compose_after_skip_to_group_end_job_runner_fault"
        ),

        /* Defaults Group End Fault */
        COMPOSE_END_DEFAULTS_GROUP_FAULT(
            "compose_end_defaults_group_fault"
        ),
        COMPOSE_END_DEFAULTS_GROUP_JOB_RUNNER_FAULT(
            "compose_end_defaults_group_job_runner_fault"
        ),

        /* Restart Group End Faults */
        COMPOSE_END_RESTART_GROUP_GENERAL_FAULT(
            "compose_end_restart_group_general_fault"
        ),
        COMPOSE_END_RESTART_GROUP_GENERAL_JOB_RUNNER_FAULT(
            "compose_end_restart_group_general_job_runner_fault"
        ),

        // Restart Group Composable Lambda
        COMPOSE_END_RESTART_GROUP_LAMBDA_FAULT(
            "compose_end_restart_group_lambda_fault"
        ),
        COMPOSE_END_RESTART_GROUP_LAMBDA_JOB_RUNNER_FAULT(
            "compose_end_restart_group_lambda_job_runner_fault"
        ),

        /* Composition context initialization */
        COMPOSE_REMEMBER_COMPOSITION_CONTEXT_FAULT(
            "compose_remember_composition_context_fault"
        ),
        COMPOSE_REMEMBER_COMPOSITION_CONTEXT_JOB_RUNNER_FAULT(
            "compose_remember_composition_context_job_runner_fault"
        ),

        /* Composer Installation */
        COMPOSE_REGISTER_COMPOSER_FAULT(
            "compose_register_composer_fault"
        ),
        COMPOSE_REGISTER_COMPOSER_JOB_RUNNER_FAULT(
            "compose_register_composer_job_runner_fault"
        ),

        /* Modifier instrumentation functions */
        MODIFIER_INSTRUMENT_CLICKABLE_XHW0XAI_FAULT(
            "modifier_instrument_clickable_XHw0xAI_fault"
        ),
        MODIFIER_INSTRUMENT_CLICKABLE_O2VRCR0_FAULT(
            "modifier_instrument_clickable_O2vRcR0_fault"
        ),
        MODIFIER_INSTRUMENT_TOGGLEABLE_XHW0XAI_FAULT(
            "modifier_instrument_toggleable_XHw0xAI_fault"
        ),
        MODIFIER_INSTRUMENT_TOGGLEABLE_O2VRCR0_FAULT(
            "modifier_instrument_toggleable_O2vRcR0_fault"
        ),
        MODIFIER_INSTRUMENT_SEMANTICS_FAULT(
            "modifier_instrument_semantics_fault"
        ),

        /* Wrapper functions */
        ON_CLICK_LISTENER_WRAPPER_FAULT(
            "on_click_listener_wrapper_fault"
        ),
        ON_CHECKED_CHANGE_LISTENER_WRAPPER_FAULT(
            "on_checked_change_listener_wrapper_fault"
        ),
        ON_VALUE_CHANGE_BOOLEAN_LISTENER_WRAPPER_FAULT(
            "on_value_change_boolean_listener_wrapper_fault"
        ),
        ON_VALUE_CHANGE_STRING_LISTENER_WRAPPER_FAULT(
            "on_value_change_string_listener_wrapper_fault"
        ),
        ON_VALUE_CHANGE_TEXT_FIELD_VALUE_LISTENER_WRAPPER_FAULT(
            "on_value_change_text_field_value_listener_wrapper_fault"
        ),

        /* Receive user interaction */
        RECEIVE_USER_INTERACTION_FAULT(
            "receive_user_interaction_fault"
        ),
        RECEIVE_USER_INTERACTION_JOB_RUNNER_FAULT(
            "receive_user_interaction_job_runner_fault"
        )
    }

    companion object {
        // The injector that receives enable and load calls, if one is registered.
        internal var registeredInjector: FaultInjector? = null

        // Call from java code to enable the fault injector
        @JvmStatic
        @VisibleForTesting(otherwise = VisibleForTesting.NONE)
        fun enableFaultInjector() { registeredInjector?.enable() }

        // Call from java code to load a syringe with a fault injection type
        @JvmStatic
        @VisibleForTesting(otherwise = VisibleForTesting.NONE)
        fun loadSyringe(faultType: Type) { registeredInjector?.load(faultType) }
    }
}

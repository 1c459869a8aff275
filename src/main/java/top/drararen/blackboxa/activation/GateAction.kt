/*
 * Declares two gate actions, TRIAL and ACTIVATION_CODE, with no data.
 */
package top.drararen.blackboxa.activation

enum class GateAction { TRIAL, ACTIVATION_CODE }

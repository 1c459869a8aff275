/*
 * Declares four gate failure kinds; the enum carries no fields.
 */
package top.drararen.blackboxa.activation

enum class GateFailureKind { NETWORK, TLS, SERVER, SIGNATURE }

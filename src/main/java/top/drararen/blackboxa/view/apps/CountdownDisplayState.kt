/*
 * Holds one shared flag for whether reset countdowns are shown.
 */
package top.drararen.blackboxa.view.apps

internal class CountdownDisplayState(@Volatile var enabled: Boolean = false)

/*
 * Stand-in for the virtualization engine's file provider, for tests and runs of this app only; not the
 * engine. It is androidx's FileProvider under the engine's class name.
 */
package top.drararen.blackbox.fake.provider;

public class FileProvider extends androidx.core.content.FileProvider {
}

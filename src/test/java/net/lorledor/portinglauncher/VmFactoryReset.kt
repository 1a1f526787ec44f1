package net.lorledor.portinglauncher

import androidx.lifecycle.ViewModelProvider
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement

/**
 * AndroidViewModelFactory keeps the first test's Application in a static field; Robolectric makes
 * a new Application per test. Clear it before (and after) each test. Use as
 * `@get:Rule(order = 0) val vmReset = VmFactoryReset()`, before the compose rule.
 */
class VmFactoryReset : TestRule {
    override fun apply(base: Statement, description: Description): Statement = object : Statement() {
        override fun evaluate() {
            clear()
            try { base.evaluate() } finally { clear() }
        }
    }

    private fun clear() {
        val field = ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        field.isAccessible = true
        field.set(null, null)
    }
}

/*
 * Runs the supplied onComplete callback when invoked and does nothing else.
 */
package com.quanevo.dominiclub

class HelperStaticFieldsSubResForTestAppClosure(val onComplete: () -> Unit) : () -> Unit {
    override fun invoke() {
        onComplete()
    }

}

/*
 * Pins this build's brand: getAppId returns "nrj" and getAppSlug returns BrandSlug.Nrj.
 */
package di

import fr.zenrevan.nrjnetwork.model.BrandSlug

import org.junit.Assert.assertEquals
import org.junit.Test

class AppModuleTest {

    @Test
    fun thePlayStoreFlavourIsTheNrjBrand() {
        assertEquals("nrj", getAppId())
        assertEquals(BrandSlug.Nrj, getAppSlug())
    }
}

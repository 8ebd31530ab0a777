/*
 * Lets the three book and series fragment classes receive a BookLibraryState through their
 * constructors. Any other class name falls back to the default FragmentFactory instantiation.
 */
package unnamed

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory

class PresenterFragmentFactory(private val presenter: () -> BookLibraryState): FragmentFactory() {

    override fun instantiate(classLoader: ClassLoader, className: String): Fragment {
        // The presenter lambda is invoked again for every fragment created, not once per factory.
        return when (className) {
            BookSeriesFragment::class.java.name -> {
                BookSeriesFragment(presenter.invoke())
            }
            SeriesListFragment::class.java.name -> {
                (SeriesListFragment(presenter.invoke()))
            }
            BookSeriesListFragment::class.java.name -> {
                (BookSeriesListFragment(presenter.invoke()))
            }
            else -> {
                super.instantiate(classLoader, className)
            }
        }
    }
}

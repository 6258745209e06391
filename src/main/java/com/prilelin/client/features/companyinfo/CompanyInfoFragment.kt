/*
 * Hosts the company info screen. Koin supplies one CompanyInfoView and one set of bindings for
 * each fragment scope, and both are built from the companies list. The fragment connects them in
 * onCreate and leaves view creation to the view.
 */
package com.prilelin.client.features.companyinfo

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.platform.argumentNotNull
import com.prilelin.client.domain.entities.ContactCompanyEntity
import kotlin.LazyThreadSafetyMode
import org.koin.android.ext.android.getKoinScope
import org.koin.androidx.scope.ScopeFragment
import org.koin.core.parameter.parametersOf

class CompanyInfoFragment : ScopeFragment() {

    /**
     * Must be assigned before mviView or bindings is first read, because both pass it to Koin;
     * newInstance assigns it.
     */
    private var companies: List<ContactCompanyEntity> by argumentNotNull()

    /**
     * Created on first access. requireActivity throws if the fragment is not yet attached, so the
     * first read must happen in onCreate or later.
     */
    private val mviView: CompanyInfoView by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        getKoinScope().get<CompanyInfoView> {
            parametersOf(requireActivity() as AppCompatActivity, this, companies)
        }
    }

    private val bindings: AndroidBindings<CompanyInfoView> by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        getKoinScope().get { parametersOf(this, companies) }
    }

    companion object {

        fun newInstance(companies: List<ContactCompanyEntity>) = CompanyInfoFragment().apply {
            this.companies = companies
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reading bindings and mviView here builds both. The view then stays registered as a
        // lifecycle observer until onDestroy removes it.
        bindings.setup(mviView)
        lifecycle.addObserver(mviView)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = mviView.createView(inflater, container)

    override fun onDestroy() {
        super.onDestroy()
        lifecycle.removeObserver(mviView)
    }
}

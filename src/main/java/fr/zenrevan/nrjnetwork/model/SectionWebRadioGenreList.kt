/*
 * Describes a content section whose items are WebRadioGenre values and passes every field up to
 * AbstractSectionList<WebRadioGenre>. It is marked @Parcelize so it can be written to and read
 * from an Android Parcel. Item limit, title, wall column count, analytic id and wall configuration
 * may be null; the other fields must be present.
 */
package fr.zenrevan.nrjnetwork.model

import kotlinx.parcelize.Parcelize
import mg.b_2

@Parcelize
data class SectionWebRadioGenreList(
    @b_2("section_type") override val sectionType: SectionType,
    @b_2("content_items") override val contentItems: List<WebRadioGenre>,
    @b_2("section_items_limit") override val sectionItemsLimit: Int?,
    @b_2("section_list_layout") override val sectionListLayout: SectionListLayout,
    @b_2("section_title") override val sectionTitle: String?,
    @b_2("section_cross_axis_count") override val sectionCrossAxisCount: LayoutItemsCount,
    @b_2("wall_columns_count") override val wallColumnsCount: LayoutItemsCount?,
    @b_2("analytic_id") override val analyticId: String?,
    @b_2("wall_configuration") override val wallConfiguration: WallConfiguration?,
) : AbstractSectionList<WebRadioGenre>(
    sectionType,
    contentItems,
    sectionItemsLimit,
    sectionListLayout,
    sectionTitle,
    sectionCrossAxisCount,
    wallColumnsCount,
    analyticId,
    wallConfiguration,
)

// Stands in for the platform's XML converter of the HeadThumbnailBean.
package com.briberia.monako.data.bean.layout;

import com.briberia.monako.data.bean.BeanXmlConverter;

public class HeadThumbnailBeanFastXmlConverter extends BeanXmlConverter<HeadThumbnailBean> {
}

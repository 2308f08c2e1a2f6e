/*
 * Stand-in for the company common library cn.vallavio.nbbaby.common, which cannot be had here.
 * Own code written from its callers in this project.
 */
package cn.vallavio.nbbaby.common.api;

import cn.vallavio.nbbaby.common.api.content.ContentApi;
import cn.vallavio.nbbaby.common.api.content.ContentTestApi;
import cn.vallavio.nbbaby.common.api.content.PersonalListApi;
import cn.vallavio.nbbaby.common.api.pgc.PgcApi;
import cn.vallavio.nbbaby.common.api.social.CommentApi;
import cn.vallavio.nbbaby.common.api.social.FeedApi;
import cn.vallavio.nbbaby.common.api.social.SocialApi;
import cn.vallavio.nbbaby.common.api.social.TopicApi;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.context.annotation.Import;

/**
 * Registers the API beans for applications that do not scan this package.
 */
@AutoConfiguration
@Import({AppConfigApi.class, RecommendApi.class, UserApi.class, UserInfoFromUC.class, ContentApi.class,
    ContentTestApi.class, PersonalListApi.class, PgcApi.class, CommentApi.class, FeedApi.class, SocialApi.class,
    TopicApi.class})
public class NbbabyApiAutoConfiguration {
}

-- cydenia 数据库表结构（MariaDB，utf8mb4）
-- 每次启动都会执行：只用 CREATE TABLE IF NOT EXISTS 与 INSERT IGNORE，可重复执行

-- ---------------------------------------------------------------
-- 用户
-- ---------------------------------------------------------------

-- 用户表（pojo.Users / entity.User）
CREATE TABLE IF NOT EXISTS users (
    user_id          INT          NOT NULL AUTO_INCREMENT COMMENT '用户ID',
    phone            VARCHAR(20)  DEFAULT NULL COMMENT '手机号',
    password         VARCHAR(100) DEFAULT NULL COMMENT '登录密码（BCrypt 或明文）',
    nickname         VARCHAR(64)  DEFAULT NULL COMMENT '昵称',
    avatar_url       VARCHAR(512) DEFAULT NULL COMMENT '头像地址',
    gender           TINYINT      DEFAULT NULL COMMENT '性别（1 男，2 女）',
    birth_date       DATE         DEFAULT NULL COMMENT '出生日期',
    status           TINYINT      DEFAULT NULL COMMENT '状态（1 正常）',
    source_channel   VARCHAR(16)  DEFAULT NULL COMMENT '注册渠道（sms / wechat）',
    has_wechat_login TINYINT      DEFAULT NULL COMMENT '是否微信登录过',
    wechat_openid    VARCHAR(64)  DEFAULT NULL COMMENT '微信 openid',
    wechat_unionid   VARCHAR(64)  DEFAULT NULL COMMENT '微信 unionid',
    is_vip           TINYINT      NOT NULL DEFAULT 0 COMMENT '是否VIP（0 否，1 是）',
    vip_level        INT          NOT NULL DEFAULT 0 COMMENT 'VIP等级（0 非VIP）',
    last_login_at    DATETIME     DEFAULT NULL COMMENT '最后登录时间',
    created_at       DATETIME     DEFAULT CURRENT_TIMESTAMP COMMENT '创建时间',
    updated_at       DATETIME     DEFAULT NULL COMMENT '更新时间',
    PRIMARY KEY (user_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='用户表';

-- 用户详细资料表（entity.UserProfile）
CREATE TABLE IF NOT EXISTS user_profile (
    profile_id            INT          NOT NULL AUTO_INCREMENT COMMENT '详情ID',
    user_id               BIGINT       DEFAULT NULL COMMENT '用户ID',
    gender                TINYINT      DEFAULT NULL COMMENT '性别',
    birth_date            DATE         DEFAULT NULL COMMENT '出生日期',
    house                 INT          DEFAULT NULL COMMENT '是否有房',
    car                   INT          DEFAULT NULL COMMENT '是否有车',
    height                INT          DEFAULT NULL COMMENT '身高',
    weight                INT          DEFAULT NULL COMMENT '体重',
    star                  VARCHAR(16)  DEFAULT NULL COMMENT '星座',
    animal                VARCHAR(16)  DEFAULT NULL COMMENT '生肖',
    real_name             VARCHAR(32)  DEFAULT NULL COMMENT '真实姓名',
    id_card               VARCHAR(32)  DEFAULT NULL COMMENT '身份证号',
    education_level       INT          DEFAULT NULL COMMENT '学历',
    hobby                 TEXT         DEFAULT NULL COMMENT '兴趣爱好（JSON 数组）',
    school_name           VARCHAR(128) DEFAULT NULL COMMENT '学校名称',
    company               VARCHAR(128) DEFAULT NULL COMMENT '公司名称',
    salary_range          INT          DEFAULT NULL COMMENT '收入范围',
    job_title             VARCHAR(64)  DEFAULT NULL COMMENT '职位名称',
    marital_status        INT          DEFAULT NULL COMMENT '婚姻状况',
    is_real_name_verified INT          DEFAULT NULL COMMENT '实名认证',
    is_education_verified INT          DEFAULT NULL COMMENT '学历认证',
    is_work_verified      INT          DEFAULT NULL COMMENT '工作认证',
    is_marital_verified   INT          DEFAULT NULL COMMENT '婚姻认证',
    verified_at           DATETIME     DEFAULT NULL COMMENT '认证时间',
    province_id           INT          DEFAULT NULL COMMENT '省',
    city_id               INT          DEFAULT NULL COMMENT '市',
    area_id               INT          DEFAULT NULL COMMENT '区',
    privacy_salary        INT          DEFAULT NULL COMMENT '收入隐藏',
    privacy_phone         INT          DEFAULT NULL COMMENT '手机号隐藏',
    authenticity_score    INT          DEFAULT NULL COMMENT '诚信评分',
    PRIMARY KEY (profile_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='用户详细资料表';

-- 后台管理员表
CREATE TABLE IF NOT EXISTS admin_user (
    id              INT         NOT NULL AUTO_INCREMENT COMMENT '管理员ID',
    username        VARCHAR(64) NOT NULL COMMENT '登录账号',
    password        VARCHAR(64) DEFAULT NULL COMMENT '登录密码（BCrypt，兼容MD5）',
    status          TINYINT     NOT NULL DEFAULT 1 COMMENT '状态（1 正常）',
    last_login_time DATETIME    DEFAULT NULL COMMENT '最后登录时间',
    PRIMARY KEY (id),
    UNIQUE KEY uk_admin_user_username (username)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='后台管理员表';

-- 黑名单表
CREATE TABLE IF NOT EXISTS blacklist (
    id              BIGINT       NOT NULL AUTO_INCREMENT COMMENT '记录ID',
    user_id         BIGINT       NOT NULL COMMENT '用户ID（拉黑者）',
    blocked_user_id BIGINT       NOT NULL COMMENT '被拉黑的用户ID',
    reason          VARCHAR(255) DEFAULT NULL COMMENT '拉黑原因',
    created_at      DATETIME     DEFAULT CURRENT_TIMESTAMP COMMENT '创建时间',
    updated_at      DATETIME     DEFAULT NULL COMMENT '更新时间',
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='黑名单表';

-- ---------------------------------------------------------------
-- 地区
-- ---------------------------------------------------------------

CREATE TABLE IF NOT EXISTS province (
    id   INT         NOT NULL AUTO_INCREMENT COMMENT '省份ID',
    name VARCHAR(64) NOT NULL COMMENT '省份名称',
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='省份表';

CREATE TABLE IF NOT EXISTS city (
    id          INT         NOT NULL AUTO_INCREMENT COMMENT '城市ID',
    name        VARCHAR(64) NOT NULL COMMENT '城市名称',
    province_id INT         DEFAULT NULL COMMENT '所属省份ID',
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='城市表';

CREATE TABLE IF NOT EXISTS area (
    id      INT         NOT NULL AUTO_INCREMENT COMMENT '区县ID',
    name    VARCHAR(64) NOT NULL COMMENT '区县名称',
    city_id INT         DEFAULT NULL COMMENT '所属城市ID',
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='区县表';

-- ---------------------------------------------------------------
-- 活动 / 课程 / 轮播图 / 公告
-- ---------------------------------------------------------------

-- 活动表
CREATE TABLE IF NOT EXISTS activity (
    id                    INT           NOT NULL AUTO_INCREMENT COMMENT '活动ID',
    name                  VARCHAR(128)  DEFAULT NULL COMMENT '活动名称',
    cover_image           VARCHAR(512)  DEFAULT NULL COMMENT '封面图',
    type                  INT           DEFAULT NULL COMMENT '活动类型',
    start_time            DATETIME      DEFAULT NULL COMMENT '开始时间',
    end_time              DATETIME      DEFAULT NULL COMMENT '结束时间',
    registration_end_time DATETIME      DEFAULT NULL COMMENT '报名截止时间',
    location              VARCHAR(255)  DEFAULT NULL COMMENT '活动地点',
    price                 DECIMAL(10,2) DEFAULT NULL COMMENT '价格',
    max_participants      INT           DEFAULT NULL COMMENT '最大报名人数（为空不限）',
    actual_participants   INT           NOT NULL DEFAULT 0 COMMENT '实际报名人数',
    status                TINYINT       DEFAULT NULL COMMENT '状态（1、2 进行中，3 已结束）',
    is_hot                TINYINT       NOT NULL DEFAULT 0 COMMENT '是否热门',
    is_deleted            TINYINT       NOT NULL DEFAULT 0 COMMENT '是否删除',
    created_at            DATETIME      DEFAULT CURRENT_TIMESTAMP COMMENT '创建时间',
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='活动表';

-- 活动报名表
CREATE TABLE IF NOT EXISTS activity_registration (
    id                BIGINT   NOT NULL AUTO_INCREMENT COMMENT '报名ID',
    activity_id       INT      NOT NULL COMMENT '活动ID',
    user_id           INT      NOT NULL COMMENT '用户ID',
    registration_time DATETIME DEFAULT NULL COMMENT '报名时间',
    status            TINYINT  DEFAULT NULL COMMENT '报名状态（1 报名成功）',
    created_time      DATETIME DEFAULT CURRENT_TIMESTAMP COMMENT '创建时间',
    updated_time      DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP COMMENT '更新时间',
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='活动报名表';

-- 课程表
CREATE TABLE IF NOT EXISTS course (
    id             INT          NOT NULL AUTO_INCREMENT COMMENT '课程ID',
    name           VARCHAR(128) DEFAULT NULL COMMENT '课程名称',
    status         TINYINT      DEFAULT NULL COMMENT '状态（1 上架）',
    is_recommended TINYINT      DEFAULT NULL COMMENT '是否推荐',
    rating         FLOAT        DEFAULT NULL COMMENT '评分',
    participants   INT          DEFAULT NULL COMMENT '参与人数',
    created_time   DATETIME     DEFAULT CURRENT_TIMESTAMP COMMENT '创建时间',
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='课程表';

-- 轮播图表（entity.Banner 后台管理与 entity.HomeBanner 首页展示共用）
CREATE TABLE IF NOT EXISTS banner (
    banner_id   INT          NOT NULL AUTO_INCREMENT COMMENT '轮播图ID',
    title       VARCHAR(128) DEFAULT NULL COMMENT '标题',
    subtitle    VARCHAR(255) DEFAULT NULL COMMENT '副标题',
    image_url   VARCHAR(512) DEFAULT NULL COMMENT '图片地址',
    banner_type TINYINT      NOT NULL DEFAULT 1 COMMENT '类型（1 活动，2 课程，3 案例，4 外链）',
    target_id   INT          DEFAULT NULL COMMENT '跳转目标ID',
    link_url    VARCHAR(512) DEFAULT NULL COMMENT '外链地址',
    sort_order  INT          NOT NULL DEFAULT 0 COMMENT '排序值（升序）',
    status      TINYINT      NOT NULL DEFAULT 1 COMMENT '状态（1 启用）',
    start_time  DATETIME     DEFAULT NULL COMMENT '开始展示时间（为空不限）',
    end_time    DATETIME     DEFAULT NULL COMMENT '结束展示时间（为空不限）',
    created_at  DATETIME     DEFAULT CURRENT_TIMESTAMP COMMENT '创建时间',
    updated_at  DATETIME     DEFAULT NULL COMMENT '更新时间',
    PRIMARY KEY (banner_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='轮播图表';

-- 公告表
CREATE TABLE IF NOT EXISTS announcement (
    id          BIGINT   NOT NULL AUTO_INCREMENT COMMENT '公告ID',
    status      TINYINT  DEFAULT NULL COMMENT '状态（1 启用）',
    priority    INT      NOT NULL DEFAULT 0 COMMENT '优先级（越大越靠前）',
    start_time  DATETIME DEFAULT NULL COMMENT '开始时间（为空立即生效）',
    end_time    DATETIME DEFAULT NULL COMMENT '结束时间（为空长期有效）',
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP COMMENT '创建时间',
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='公告表';

-- ---------------------------------------------------------------
-- 成功案例
-- ---------------------------------------------------------------

CREATE TABLE IF NOT EXISTS success_case (
    case_id              INT          NOT NULL AUTO_INCREMENT COMMENT '案例ID',
    case_no              VARCHAR(32)  DEFAULT NULL COMMENT '案例编号',
    male_user_nickname   VARCHAR(64)  DEFAULT NULL COMMENT '男主人公昵称',
    female_user_nickname VARCHAR(64)  DEFAULT NULL COMMENT '女主人公昵称',
    case_status          TINYINT      DEFAULT NULL COMMENT '案例状态（1 启用）',
    quote                VARCHAR(255) DEFAULT NULL COMMENT '一句话心语',
    story                TEXT         DEFAULT NULL COMMENT '恋爱与婚姻故事',
    marriage_date        VARCHAR(20)  DEFAULT NULL COMMENT '结婚日期',
    matchmaker_name      VARCHAR(64)  DEFAULT NULL COMMENT '助攻红娘名称',
    created_at           DATETIME     DEFAULT CURRENT_TIMESTAMP COMMENT '创建时间',
    PRIMARY KEY (case_id),
    UNIQUE KEY uk_success_case_no (case_no)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='脱单成功案例表';

CREATE TABLE IF NOT EXISTS case_timeline (
    timeline_id    INT          NOT NULL AUTO_INCREMENT COMMENT '时间线ID',
    case_id        INT          NOT NULL COMMENT '案例ID',
    timeline_date  DATE         DEFAULT NULL COMMENT '日期',
    timeline_title VARCHAR(128) DEFAULT NULL COMMENT '标题',
    timeline_desc  TEXT         DEFAULT NULL COMMENT '描述',
    sort_order     INT          DEFAULT NULL COMMENT '排序',
    PRIMARY KEY (timeline_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='案例时间线表';

CREATE TABLE IF NOT EXISTS case_image (
    image_id    INT          NOT NULL AUTO_INCREMENT COMMENT '图片ID',
    case_id     INT          NOT NULL COMMENT '案例ID',
    timeline_id INT          DEFAULT NULL COMMENT '时间线ID',
    image_url   VARCHAR(512) DEFAULT NULL COMMENT '图片地址',
    image_desc  VARCHAR(255) DEFAULT NULL COMMENT '图片描述',
    sort_order  INT          DEFAULT NULL COMMENT '排序',
    PRIMARY KEY (image_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='案例图片表';

-- ---------------------------------------------------------------
-- 红娘
-- ---------------------------------------------------------------

CREATE TABLE IF NOT EXISTS matchmaker (
    matchmaker_id   INT          NOT NULL AUTO_INCREMENT COMMENT '红娘ID',
    username        VARCHAR(64)  DEFAULT NULL COMMENT '登录账号',
    phone           VARCHAR(20)  DEFAULT NULL COMMENT '手机号',
    password        VARCHAR(100) DEFAULT NULL COMMENT '登录密码',
    status          TINYINT      DEFAULT NULL COMMENT '状态（1 在职）',
    matchmaker_type TINYINT      DEFAULT NULL COMMENT '类型（1 兼职，2 全职）',
    level           TINYINT      DEFAULT NULL COMMENT '等级（1-5）',
    gender          TINYINT      DEFAULT NULL COMMENT '性别',
    birth_date      DATE         DEFAULT NULL COMMENT '出生日期',
    avatar_url      VARCHAR(512) DEFAULT NULL COMMENT '头像（MinIO 文件名或完整地址）',
    province_id     INT          DEFAULT NULL COMMENT '省',
    city_id         INT          DEFAULT NULL COMMENT '市',
    area_id         INT          DEFAULT NULL COMMENT '区',
    address_detail  VARCHAR(255) DEFAULT NULL COMMENT '详细地址',
    success_couples INT          NOT NULL DEFAULT 0 COMMENT '成功撮合对数',
    PRIMARY KEY (matchmaker_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='红娘表';

CREATE TABLE IF NOT EXISTS user_matchmaker_binding (
    id BIGINT NOT NULL AUTO_INCREMENT COMMENT '绑定ID',
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='用户红娘绑定表';

-- ---------------------------------------------------------------
-- 动态 / 互动 / 举报 / 系统消息
-- ---------------------------------------------------------------

CREATE TABLE IF NOT EXISTS user_dynamics (
    dynamic_id     INT          NOT NULL AUTO_INCREMENT COMMENT '动态ID',
    user_id        INT          NOT NULL COMMENT '发布者用户ID',
    content        TEXT         DEFAULT NULL COMMENT '动态内容',
    media_urls     TEXT         DEFAULT NULL COMMENT '媒体地址（JSON 数组）',
    media_type     INT          DEFAULT NULL COMMENT '媒体类型',
    like_count     INT          NOT NULL DEFAULT 0 COMMENT '点赞数',
    comment_count  INT          NOT NULL DEFAULT 0 COMMENT '评论数',
    favorite_count INT          NOT NULL DEFAULT 0 COMMENT '收藏数',
    share_count    INT          NOT NULL DEFAULT 0 COMMENT '分享数',
    view_count     INT          NOT NULL DEFAULT 0 COMMENT '浏览数',
    visibility     TINYINT      DEFAULT NULL COMMENT '可见范围',
    audit_status   TINYINT      DEFAULT NULL COMMENT '审核状态',
    status         TINYINT      NOT NULL DEFAULT 1 COMMENT '状态（1 正常，2 封禁，3 删除）',
    remark         VARCHAR(500) DEFAULT NULL COMMENT '审核/处理备注',
    created_at     DATETIME     DEFAULT CURRENT_TIMESTAMP COMMENT '发布时间',
    PRIMARY KEY (dynamic_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='用户动态表';

-- 点赞表：同一用户对同一动态只能点赞一次（重复插入抛 DuplicateKeyException）
CREATE TABLE IF NOT EXISTS dynamic_likes (
    id         BIGINT   NOT NULL AUTO_INCREMENT COMMENT '记录ID',
    dynamic_id INT      NOT NULL COMMENT '动态ID',
    user_id    INT      NOT NULL COMMENT '用户ID',
    created_at DATETIME DEFAULT CURRENT_TIMESTAMP COMMENT '点赞时间',
    PRIMARY KEY (id),
    UNIQUE KEY uk_dynamic_likes (dynamic_id, user_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='动态点赞表';

-- 收藏表：同一用户对同一动态只能收藏一次（重复插入抛 DuplicateKeyException）
CREATE TABLE IF NOT EXISTS dynamic_favorites (
    id         BIGINT   NOT NULL AUTO_INCREMENT COMMENT '记录ID',
    dynamic_id INT      NOT NULL COMMENT '动态ID',
    user_id    INT      NOT NULL COMMENT '用户ID',
    created_at DATETIME DEFAULT CURRENT_TIMESTAMP COMMENT '收藏时间',
    PRIMARY KEY (id),
    UNIQUE KEY uk_dynamic_favorites (dynamic_id, user_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='动态收藏表';

-- 动态举报表（entity.DynamicReport 后台处理与 entity.DynamicReports 用户提交共用）
CREATE TABLE IF NOT EXISTS dynamic_reports (
    report_id     BIGINT       NOT NULL AUTO_INCREMENT COMMENT '举报ID',
    dynamic_id    INT          NOT NULL COMMENT '被举报的动态ID',
    reporter_id   INT          DEFAULT NULL COMMENT '举报人ID',
    report_type   INT          DEFAULT NULL COMMENT '举报类型',
    description   VARCHAR(500) DEFAULT NULL COMMENT '举报描述',
    contact       VARCHAR(100) DEFAULT NULL COMMENT '联系方式',
    screenshots   TEXT         DEFAULT NULL COMMENT '截图地址（逗号分隔）',
    status        TINYINT      NOT NULL DEFAULT 0 COMMENT '处理状态（0 待处理）',
    handle_result VARCHAR(500) DEFAULT NULL COMMENT '处理结果',
    handle_time   DATETIME     DEFAULT NULL COMMENT '处理时间',
    handler_id    BIGINT       DEFAULT NULL COMMENT '处理人ID',
    created_at    DATETIME     DEFAULT CURRENT_TIMESTAMP COMMENT '举报时间',
    PRIMARY KEY (report_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='动态举报表';

CREATE TABLE IF NOT EXISTS system_message (
    id                 BIGINT       NOT NULL AUTO_INCREMENT COMMENT '消息ID',
    user_id            INT          NOT NULL COMMENT '接收用户ID',
    type               VARCHAR(32)  DEFAULT NULL COMMENT '消息类型（ban / unban / delete / report_result）',
    title              VARCHAR(255) DEFAULT NULL COMMENT '消息标题',
    content            TEXT         DEFAULT NULL COMMENT '消息内容',
    related_dynamic_id INT          DEFAULT NULL COMMENT '关联动态ID',
    is_read            TINYINT      NOT NULL DEFAULT 0 COMMENT '是否已读',
    read_at            DATETIME     DEFAULT NULL COMMENT '阅读时间',
    created_at         DATETIME     DEFAULT CURRENT_TIMESTAMP COMMENT '创建时间',
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='系统消息表';

-- ---------------------------------------------------------------
-- 聊天
-- ---------------------------------------------------------------

CREATE TABLE IF NOT EXISTS chat_message (
    id               BIGINT       NOT NULL AUTO_INCREMENT COMMENT '自增主键',
    message_id       VARCHAR(64)  NOT NULL COMMENT '消息唯一ID',
    conversation_id  VARCHAR(64)  DEFAULT NULL COMMENT '会话ID',
    from_user_id     BIGINT       DEFAULT NULL COMMENT '发送者ID',
    from_user_name   VARCHAR(64)  DEFAULT NULL COMMENT '发送者昵称',
    from_user_avatar VARCHAR(512) DEFAULT NULL COMMENT '发送者头像',
    to_user_id       BIGINT       DEFAULT NULL COMMENT '接收者ID',
    to_user_name     VARCHAR(64)  DEFAULT NULL COMMENT '接收者昵称',
    message_type     INT          DEFAULT NULL COMMENT '消息类型（1 文本，2 图片，3 语音，4 视频，5 文件）',
    content          TEXT         DEFAULT NULL COMMENT '消息内容',
    media_url        VARCHAR(512) DEFAULT NULL COMMENT '媒体地址',
    thumbnail_url    VARCHAR(512) DEFAULT NULL COMMENT '缩略图地址',
    media_size       BIGINT       DEFAULT NULL COMMENT '媒体大小（字节）',
    duration         INT          DEFAULT NULL COMMENT '时长（秒）',
    send_status      INT          DEFAULT NULL COMMENT '发送状态（1 已发送，2 已送达，3 已读）',
    send_time        DATETIME(3)  DEFAULT NULL COMMENT '发送时间',
    deliver_time     DATETIME     DEFAULT NULL COMMENT '送达时间',
    read_time        DATETIME     DEFAULT NULL COMMENT '已读时间',
    extra_data       TEXT         DEFAULT NULL COMMENT '扩展数据（JSON）',
    retry_count      INT          NOT NULL DEFAULT 0 COMMENT '重试次数',
    is_recalled      TINYINT      NOT NULL DEFAULT 0 COMMENT '是否撤回',
    recall_time      DATETIME     DEFAULT NULL COMMENT '撤回时间',
    is_deleted       TINYINT      NOT NULL DEFAULT 0 COMMENT '是否删除',
    create_time      DATETIME     DEFAULT CURRENT_TIMESTAMP COMMENT '创建时间',
    update_time      DATETIME     DEFAULT NULL COMMENT '更新时间',
    PRIMARY KEY (id),
    UNIQUE KEY uk_chat_message_id (message_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='聊天消息表';

CREATE TABLE IF NOT EXISTS chat_conversation (
    id                 BIGINT       NOT NULL AUTO_INCREMENT COMMENT '会话ID',
    user_id            BIGINT       NOT NULL COMMENT '会话所属用户ID',
    target_user_id     BIGINT       NOT NULL COMMENT '对方用户ID',
    target_user_name   VARCHAR(64)  DEFAULT NULL COMMENT '对方昵称',
    target_user_avatar VARCHAR(512) DEFAULT NULL COMMENT '对方头像',
    unread_count       INT          NOT NULL DEFAULT 0 COMMENT '未读消息数',
    last_message       TEXT         DEFAULT NULL COMMENT '最后一条消息预览',
    last_message_type  INT          DEFAULT NULL COMMENT '最后一条消息类型',
    last_message_time  DATETIME(3)  DEFAULT NULL COMMENT '最后一条消息时间',
    is_deleted         TINYINT      NOT NULL DEFAULT 0 COMMENT '是否删除',
    create_time        DATETIME     DEFAULT CURRENT_TIMESTAMP COMMENT '创建时间',
    update_time        DATETIME     DEFAULT NULL COMMENT '更新时间',
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='聊天会话表';

-- ---------------------------------------------------------------
-- 签到 / VIP / 支付
-- ---------------------------------------------------------------

CREATE TABLE IF NOT EXISTS checkin_record (
    id              BIGINT   NOT NULL AUTO_INCREMENT COMMENT '记录ID',
    user_id         BIGINT   NOT NULL COMMENT '用户ID',
    checkin_date    DATE     NOT NULL COMMENT '签到日期',
    continuous_days INT      DEFAULT NULL COMMENT '连续签到天数',
    total_days      INT      DEFAULT NULL COMMENT '累计签到天数',
    reward_received TINYINT  DEFAULT NULL COMMENT '是否获得奖励',
    reward_type     TINYINT  DEFAULT NULL COMMENT '奖励类型（0 无，1 7天，2 14天，3 30天）',
    create_time     DATETIME DEFAULT CURRENT_TIMESTAMP COMMENT '创建时间',
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='签到记录表';

CREATE TABLE IF NOT EXISTS vip_package (
    package_id     BIGINT        NOT NULL AUTO_INCREMENT COMMENT '套餐ID',
    package_name   VARCHAR(64)   DEFAULT NULL COMMENT '套餐名称',
    duration_days  INT           DEFAULT NULL COMMENT '时长（天）',
    original_price DECIMAL(10,2) DEFAULT NULL COMMENT '原价',
    current_price  DECIMAL(10,2) DEFAULT NULL COMMENT '现价',
    is_recommend   TINYINT       NOT NULL DEFAULT 0 COMMENT '是否推荐',
    benefits       TEXT          DEFAULT NULL COMMENT '权益列表（JSON 数组）',
    status         TINYINT       NOT NULL DEFAULT 1 COMMENT '状态（1 上架）',
    sort_order     INT           NOT NULL DEFAULT 0 COMMENT '排序值（升序）',
    PRIMARY KEY (package_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='VIP套餐表';

CREATE TABLE IF NOT EXISTS user_vip (
    id             BIGINT        NOT NULL AUTO_INCREMENT COMMENT '记录ID',
    user_id        BIGINT        NOT NULL COMMENT '用户ID',
    package_id     BIGINT        DEFAULT NULL COMMENT '套餐ID（0 赠送）',
    start_time     DATETIME      DEFAULT NULL COMMENT '开始时间',
    end_time       DATETIME      DEFAULT NULL COMMENT '到期时间',
    duration_days  INT           DEFAULT NULL COMMENT '时长（天）',
    payment_amount DECIMAL(10,2) DEFAULT NULL COMMENT '支付金额',
    payment_method VARCHAR(16)   DEFAULT NULL COMMENT '支付方式',
    order_no       VARCHAR(64)   DEFAULT NULL COMMENT '订单号',
    status         TINYINT       DEFAULT NULL COMMENT '状态（1 有效）',
    source         VARCHAR(64)   DEFAULT NULL COMMENT '来源',
    create_time    DATETIME      DEFAULT CURRENT_TIMESTAMP COMMENT '创建时间',
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='用户VIP记录表';

CREATE TABLE IF NOT EXISTS vip_pay_order (
    id       BIGINT      NOT NULL AUTO_INCREMENT COMMENT '订单ID',
    order_no VARCHAR(64) DEFAULT NULL COMMENT '订单号',
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='VIP支付订单表';

-- 微信支付配置表（VipServiceImpl.purchaseVip 读取 wxService.list().get(0)，至少需要一行）
CREATE TABLE IF NOT EXISTS wx (
    id INT NOT NULL AUTO_INCREMENT COMMENT '配置ID',
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='微信支付配置表';

INSERT IGNORE INTO wx (id) VALUES (1);

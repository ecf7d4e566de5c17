-- Data the display server stand-in ships: the frame's equipment layout, the rooms (by short name) with their layouts,
-- full-screen zones, full-screen layouts and a thumbnail, and the users allowed in them: a user under "/", named by its
-- id, with its credentials (plain, or MD5 as for operator/operator); its context in a room under "/" + its uuid, named by
-- the room's uuid, with the actions permitted there and its preferences. Run by the DAO after its schema
-- (com.briberia.monako.dao.data).
INSERT INTO equipment (uuid, path, friendlyname, xmlstring) VALUES ('EquipmentLayoutBeanSingleton', '/', 'Equipment',
'<EquipmentLayoutBean deviceModelId="frame"/>') ON CONFLICT (uuid) DO NOTHING;
INSERT INTO room (uuid, path, friendlyname, xmlstring) VALUES ('room-studio', '/', 'Studio',
'<RoomBean/>') ON CONFLICT (uuid) DO NOTHING;
INSERT INTO room (uuid, path, friendlyname, xmlstring) VALUES ('room-control', '/', 'Control',
'<RoomBean/>') ON CONFLICT (uuid) DO NOTHING;
INSERT INTO layout (uuid, path, friendlyname, xmlstring) VALUES ('layout-studio-main', '/room-studio', 'Main',
'<MultiHeadLayoutBean roomUUID="room-studio" actions="ShowClock SwapSources"/>') ON CONFLICT (uuid) DO NOTHING;
INSERT INTO layout (uuid, path, friendlyname, xmlstring) VALUES ('layout-studio-quad', '/room-studio', 'Quad',
'<MultiHeadLayoutBean roomUUID="room-studio"/>') ON CONFLICT (uuid) DO NOTHING;
INSERT INTO layout (uuid, path, friendlyname, xmlstring) VALUES ('layout-control-main', '/room-control', 'Main',
'<MultiHeadLayoutBean roomUUID="room-control"/>') ON CONFLICT (uuid) DO NOTHING;
INSERT INTO fullscreen_zone (uuid, path, friendlyname, xmlstring) VALUES ('zone-studio-wall', '/room-studio', 'Wall',
'<FullscreenZoneBean/>') ON CONFLICT (uuid) DO NOTHING;
INSERT INTO headless_layout (uuid, path, friendlyname, xmlstring) VALUES ('fullscreen-studio-wall-single', '/zone-studio-wall', 'Single',
'<HeadLessLayoutBean/>') ON CONFLICT (uuid) DO NOTHING;
INSERT INTO headless_layout (uuid, path, friendlyname, xmlstring) VALUES ('fullscreen-studio-wall-split', '/zone-studio-wall', 'Split',
'<HeadLessLayoutBean/>') ON CONFLICT (uuid) DO NOTHING;
INSERT INTO headthumbnail_bean (uuid, path, friendlyname, xmlstring) VALUES ('thumbnail-studio-wall-single', '/fullscreen-studio-wall-single', 'Layout/Single',
'<HeadThumbnailBean image="iVBORw0KGgo="/>') ON CONFLICT (uuid) DO NOTHING;
INSERT INTO user_context (uuid, path, friendlyname, xmlstring) VALUES ('user-operator', '/', 'operator',
'<UserContextBean credentials="4b583376b2767b923c3e1da60d10de59"/>') ON CONFLICT (uuid) DO NOTHING;
INSERT INTO user_context (uuid, path, friendlyname, xmlstring) VALUES ('user-operator-studio', '/user-operator', 'room-studio',
'<UserContextBean permissions="GATEWAYACCESS" audioOut="miranda.monako.daq://local/data/master/0/card/head:0/port:Analog%20AES%20Audio%20Out"/>') ON CONFLICT (uuid) DO NOTHING;
INSERT INTO user_context (uuid, path, friendlyname, xmlstring) VALUES ('user-guest', '/', 'guest',
'<UserContextBean credentials="guest"/>') ON CONFLICT (uuid) DO NOTHING;
INSERT INTO user_context (uuid, path, friendlyname, xmlstring) VALUES ('user-guest-studio', '/user-guest', 'room-studio',
'<UserContextBean permissions="GATEWAYACCESS"/>') ON CONFLICT (uuid) DO NOTHING;
INSERT INTO user_context (uuid, path, friendlyname, xmlstring) VALUES ('user-guest-control', '/user-guest', 'room-control',
'<UserContextBean/>') ON CONFLICT (uuid) DO NOTHING;
